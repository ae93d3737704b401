package au.com.tellara.mxh.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.mockito.stubbing.Answer;

/**
 * Drives a UI bean through reflection.
 *
 * <p>The bean is a Mockito mock of the bean class that calls its real methods, except that
 * {@code getMbo()}/{@code getMboSet()} are stubbed against {@link Screen#mbo()} and {@code save()}
 * against the screen's default save. An event is fired by calling the bean's upper-cased event method
 * and comparing its result with {@code EVENT_CONTINUE}.
 */
final class BeanDriver {

    final Object bean;
    final List<Object> sessionMocks = new ArrayList<>();
    private final int eventContinue;

    private BeanDriver(Object bean, int eventContinue) {
        this.bean = bean;
        this.eventContinue = eventContinue;
    }

    static Optional<BeanDriver> create(String className, Screen screen) {
        if (className == null) return Optional.empty();
        final Class<?> cls;
        try {
            // The class is loaded with the context class loader and initialised here, so its
            // static initialisers run before the mock is built.
            cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            return Optional.empty();
        }
        // Real methods run unless stubbed below.
        Object bean = Mockito.mock(cls, Mockito.withSettings().defaultAnswer(Mockito.CALLS_REAL_METHODS)
                .name(cls.getSimpleName() + "(mxh)"));
        // Every public non-final overload of getMbo is stubbed to return the screen's current
        // business object, whatever its arguments.
        stub(bean, cls, "getMbo", inv -> inv.getArguments().length == 0 ? screen.mbo() : screen.mbo());
        stub(bean, cls, "getMboSet", inv -> screen.mbo().getThisMboSet());
        // save() commits through the screen's default save.
        stub(bean, cls, "save", inv -> { screen.defaultSave(); return null; });

        // EVENT_CONTINUE falls back to 0 when WebClientBean cannot be loaded.
        BeanDriver d = new BeanDriver(bean, constant("EVENT_CONTINUE", 0));
        // Container-provided fields get deep-stub mocks so calls on them resolve and are recorded.
        for (String fname : List.of("clientSession", "app", "sessionContext")) d.inject(cls, fname);
        return Optional.of(d);
    }

    private static void stub(Object bean, Class<?> cls, String name, Answer<Object> answer) {
        for (Method m : cls.getMethods()) {
            // getMethods covers public methods only, inherited ones included. Final ones are left
            // as real methods.
            if (!m.getName().equals(name) || Modifier.isFinal(m.getModifiers())) continue;
            try {
                // doAnswer(...).when(bean) hands back the mock in stubbing mode, so the reflective
                // call below registers the answer instead of running the method.
                Object stubber = Mockito.doAnswer(answer).when(bean);
                Object[] args = new Object[m.getParameterCount()];
                Class<?>[] pt = m.getParameterTypes();
                for (int i = 0; i < args.length; i++) {
                    args[i] = anyOf(pt[i]);
                }
                // Any failure in this step is swallowed, and this overload keeps its real
                // behaviour.
                m.invoke(stubber, args);
            } catch (Exception ignored) {
                // An overloaded signature that can't be stubbed this way stays a real method.
            }
        }
    }

    /** A matcher of the parameter's own type, so every argument of a stubbed call is a matcher. */
    private static Object anyOf(Class<?> t) {
        if (t == boolean.class) return ArgumentMatchers.anyBoolean();
        if (t == int.class) return ArgumentMatchers.anyInt();
        if (t == long.class) return ArgumentMatchers.anyLong();
        if (t == double.class) return ArgumentMatchers.anyDouble();
        if (t == float.class) return ArgumentMatchers.anyFloat();
        if (t == short.class) return ArgumentMatchers.anyShort();
        if (t == byte.class) return ArgumentMatchers.anyByte();
        if (t == char.class) return ArgumentMatchers.anyChar();
        return ArgumentMatchers.any();
    }

    /** Set an injected field to a deep-stub mock, walking the bean's class hierarchy to find it. */
    private void inject(Class<?> cls, String fieldName) {
        // The nearest declaration wins, so a field redeclared in a subclass gets the mock and the
        // superclass field keeps its value.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(fieldName);
                // Primitive or final fields are left alone, and the search stops rather than
                // looking further up the hierarchy.
                if (f.getType().isPrimitive() || Modifier.isFinal(f.getModifiers())) return;
                Object mock = Mockito.mock(f.getType(), Mockito.withSettings()
                        .defaultAnswer(Mockito.RETURNS_DEEP_STUBS).name(fieldName + "(mxh)"));
                f.setAccessible(true);
                f.set(bean, mock);
                sessionMocks.add(mock);
                return;
            } catch (NoSuchFieldException ignored) {
                // Try the superclass.
            } catch (Exception e) {
                // Any other failure, in creating the mock or in access, leaves the field unchanged
                // and records no mock.
                return;
            }
        }
    }

    /** A {@code WebClientBean} constant, read reflectively; {@code dflt} if it cannot be read. */
    static int constant(String name, int dflt) {
        try {
            // Throwable is caught so that a missing class (NoClassDefFoundError as well as
            // ClassNotFoundException) also yields dflt.
            return Class.forName("psdi.webclient.system.beans.WebClientBean").getField(name).getInt(null);
        } catch (Throwable t) {
            return dflt;
        }
    }

    /**
     * Invoke the bean's method for {@code event} (upper-cased name). Empty if there is no such public
     * no-arg method or it does not return {@code int}; otherwise whether it returned {@code EVENT_CONTINUE}.
     */
    Optional<Boolean> fire(String event) throws Exception {
        final Method m;
        try {
            // Only a public no-arg method is found, inherited ones included. An event name such as
            // "save" looks up SAVE().
            m = bean.getClass().getMethod(event.toUpperCase());
        } catch (NoSuchMethodException e) {
            return Optional.empty();
        }
        if (m.getReturnType() != int.class) return Optional.empty();
        try {
            return Optional.of(((Integer) m.invoke(bean)) == eventContinue);
        } catch (InvocationTargetException e) {
            // The bean's own exception is rethrown unwrapped. A cause that is an Error stays
            // wrapped in the InvocationTargetException.
            if (e.getCause() instanceof Exception ex) throw ex;
            throw e;
        }
    }

    /** Recorded calls on the injected mocks. */
    List<String> sessionCalls() {
        List<String> out = new ArrayList<>();
        // Order is injection order (clientSession, app, sessionContext), then call order within
        // each mock. Calls on deeper stubbed mocks returned by these are not listed.
        for (Object m : sessionMocks) Mockito.mockingDetails(m).getInvocations().forEach(i -> out.add(i.toString()));
        return out;
    }
}
