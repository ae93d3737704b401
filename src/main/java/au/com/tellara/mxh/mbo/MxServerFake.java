package au.com.tellara.mxh.mbo;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

import psdi.security.UserInfo;
import psdi.server.MXServer;

/**
 * Bridges static-singleton production idioms to the active {@link MaximoFake}:
 * {@code MXServer.getMXServer()} (static), {@code isMxserverStarted()}, and the system
 * {@link UserInfo}.
 *
 * <p>Opt-in: only fakes whose profile registers an MXServer config touch process-global Mockito
 * state. {@code MXServer} is mocked and its static methods are mocked per thread; a thread-local
 * stack of fakes decides which one answers. Use after the last fake on the thread closed throws.
 */
final class MxServerFake {
    /**
     * One stack per thread. The fake on top answers MXServer calls.
     */
    private static final ThreadLocal<Deque<MaximoFake>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * At most one static mock per thread. It is created on the first push and closed when the
     * stack empties.
     */
    private static final ThreadLocal<MockedStatic<MXServer>> STATIC = new ThreadLocal<>();
    /**
     * Weak keys let a runtime's UserInfo mock go with the runtime. The map is synchronized because
     * threads share it.
     */
    private static final Map<FakeRuntime, UserInfo> USERS = Collections.synchronizedMap(new WeakHashMap<>());

    private MxServerFake() {}

    static void push(MaximoFake mx) {
        STACK.get().push(mx);
        // Later pushes reuse the existing mocks; the answers look up the current fake on every
        // call.
        if (STATIC.get() != null) return;

        MXServer server = Mockito.mock(MXServer.class, Mockito.withSettings().name("MXServer(mxh)").defaultAnswer(inv -> {
            MaximoFake cur = STACK.get().peek();
            if (cur == null) throw new IllegalStateException("MXServer used after MaximoFake closed");
            Object[] a = inv.getArguments();
            switch (inv.getMethod().getName()) {
                case "getMboSet":
                    // only the by-name form is answered; other forms fall through to unknownMethod
                    if (a.length >= 1) {
                        Object first = a[0];
                        if (first instanceof String name) return cur.set(name);
                    }
                    break;
                // An unknown property yields null.
                case "getProperty": return cur.runtime().mxProperties().get((String) a[0]);
                case "getSystemUserInfo": return userInfo(cur.runtime());
                case "getDate": return cur.runtime().now();
                case "isMxserverStarted": return Boolean.FALSE;
                case "toString": return "MXServer(mxh fake " + cur.version() + ")";
                default:
            }
            return cur.runtime().unknownMethod(inv, "MXServer");
        }));
        // Only getMXServer and isMxserverStarted are answered; other static methods get Mockito
        // defaults.
        STATIC.set(Mockito.mockStatic(MXServer.class, inv -> {
            switch (inv.getMethod().getName()) {
                case "getMXServer": return server;
                case "isMxserverStarted": return Boolean.FALSE;
                default: return org.mockito.Answers.RETURNS_DEFAULTS.answer(inv);
            }
        }));
    }

    static void pop(MaximoFake mx) {
        Deque<MaximoFake> st = STACK.get();
        // Removes the fake wherever it sits, so fakes may close out of order.
        st.remove(mx);
        if (st.isEmpty() && STATIC.get() != null) {
            STATIC.get().close();
            STATIC.remove();
        }
    }

    /** The fake user for a runtime, created once and cached. */
    static UserInfo userInfo(FakeRuntime rt) {
        // One mock per runtime. Site and org are read from mxServerConfig on each call.
        WeakReference<FakeRuntime> ref = new WeakReference<>(rt);
        return USERS.computeIfAbsent(rt, k -> Mockito.mock(UserInfo.class,
                Mockito.withSettings().name("UserInfo(" + rt.options().user() + ")").defaultAnswer(inv -> {
            FakeRuntime r = ref.get();
            if (r == null) return org.mockito.Answers.RETURNS_DEFAULTS.answer(inv);
            switch (inv.getMethod().getName()) {
                case "getUserName":
                case "getPersonId": return r.options().user();
                case "getInsertSite": return r.mxServerConfig().insertSite();
                case "getInsertOrg": return r.mxServerConfig().insertOrg();
                case "getLangCode": return "EN";
                case "toString": return "UserInfo(" + r.options().user() + ")";
                default:
            }
            return org.mockito.Answers.RETURNS_DEFAULTS.answer(inv);
        })));
    }
}
