/*
 * Routes Mockito invocations on the fake remote objects by method name: an MboAnswer wraps one
 * FakeMbo and a SetAnswer wraps one FakeMboSet, each returning proxies for any records or sets it
 * hands back. Overloads are told apart inside each case by argument count or type, and any name or
 * argument shape not matched falls through to the runtime's unknownMethod with a label naming the
 * object. toString is answered by both but appears in neither name set.
 */
package au.com.tellara.mxh.mbo;

import java.util.Date;
import java.util.Set;

import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * The Mockito {@link Answer}s behind the fake: one routes {@code MboRemote} calls to a
 * {@link FakeMbo}, the other routes {@code MboSetRemote} calls to a {@link FakeMboSet}.
 * Methods not handled here go to the runtime's {@code unknownMethod} fallback.
 */
public final class Answers {

    private Answers() {}

    /** MboRemote methods covered by real behaviour. */
    public static final Set<String> FAKED_MBO = Set.of(
            "getName", "getUniqueIDValue", "getString", "getInt", "getLong", "getDouble", "getFloat",
            "getBoolean", "getDate", "isNull", "setValue", "setValueNull", "getMboSet", "getThisMboSet",
            "getOwner", "toBeAdded", "toBeDeleted", "isModified", "delete", "undelete", "changeStatus",
            "setFieldFlag", "getUserInfo", "getUserName");

    /** MboSetRemote methods covered by real behaviour. */
    public static final Set<String> FAKED_SET = Set.of(
            "getName", "getOwner", "count", "isEmpty", "moveFirst", "moveNext", "moveLast", "getMbo",
            "add", "setWhere", "getWhere", "setOrderBy", "reset", "save", "close", "deleteAll", "sum");

    /**
     * Reads an optional trailing long flags argument, defaulting to 0 when it is absent or not a
     * Long; for example setValue("DESC", "x") gives 0 while setValue("DESC", "x", 11L) gives 11.
     */
    private static long flags(Object[] a, int i) {
        return a.length > i && a[i] instanceof Long l ? l : 0L;
    }

    /** {@code MboRemote} behaviour for one fake record. */
    static final class MboAnswer implements Answer<Object> {
        private final FakeMbo mbo;

        MboAnswer(FakeMbo mbo) {
            this.mbo = mbo;
        }

        @Override
        public Object answer(InvocationOnMock inv) throws Throwable {
            Object[] a = inv.getArguments();
            String name = inv.getMethod().getName();
            // Dispatch uses the method name alone, so every overload of a name lands in the same
            // case.
            switch (name) {
                case "getName": return mbo.object();
                case "getUniqueIDValue": return mbo.rec.uid;
                case "getString": return mbo.getString((String) a[0]);
                // The stored long is narrowed by a cast, so values outside the int range wrap
                // rather than fail.
                case "getInt": return (int) mbo.getLong((String) a[0]);
                case "getLong": return mbo.getLong((String) a[0]);
                case "getDouble": return mbo.getDouble((String) a[0]);
                case "getFloat": return (float) mbo.getDouble((String) a[0]);
                case "getBoolean": return mbo.getBoolean((String) a[0]);
                case "getDate": return mbo.getDate((String) a[0]);
                case "isNull": return mbo.isNull((String) a[0]);
                case "setValue": mbo.set((String) a[0], a[1], flags(a, 2)); return null;
                case "setValueNull": mbo.set((String) a[0], null, flags(a, 1)); return null;
                case "getMboSet":
                    // One argument is a relationship name; three arguments go to adhoc, and any
                    // other count breaks out to the fallback.
                    if (a.length == 1) return mbo.related((String) a[0]).proxy();
                    if (a.length == 3) return mbo.adhoc((String) a[0], (String) a[1], (String) a[2]).proxy();
                    break;
                case "getThisMboSet": return mbo.set.proxy();
                case "getOwner": return mbo.set.owner == null ? null : mbo.set.owner.proxy();
                case "toBeAdded": return mbo.rec.toBeAdded;
                case "toBeDeleted": return mbo.rec.toBeDeleted;
                case "isModified":
                    // With no argument this asks whether any attribute changed; with a name, the
                    // lookup is upper-cased, so isModified("desc") checks DESC.
                    return a.length == 0 ? !mbo.rec.modified.isEmpty() : mbo.rec.modified.contains(((String) a[0]).toUpperCase());
                case "delete": mbo.delete(flags(a, 0)); return null;
                case "undelete": mbo.undelete(); return null;
                case "changeStatus": mbo.changeStatus((String) a[0], (Date) a[1], (String) a[2], flags(a, 3)); return null;
                case "setFieldFlag":
                    // The String form and the three-argument String[] form both end in the array
                    // overload's path, the latter passing true for its boolean; the four-argument
                    // form supplies that boolean itself.
                    if (a.length == 3 && a[0] instanceof String s) { mbo.setFieldFlag(s, ((Long) a[1]).longValue(), ((Boolean) a[2]).booleanValue()); return null; }
                    if (a.length == 3 && a[0] instanceof String[] arr) { mbo.setFieldFlag(arr, true, ((Long) a[1]).longValue(), ((Boolean) a[2]).booleanValue()); return null; }
                    if (a.length == 4) { mbo.setFieldFlag((String[]) a[0], ((Boolean) a[1]).booleanValue(), ((Long) a[2]).longValue(), ((Boolean) a[3]).booleanValue()); return null; }
                    break;
                case "getUserInfo": return MxServerFake.userInfo(mbo.rt);
                case "getUserName": return mbo.rt.options().user();
                case "toString": return mbo.toString();
                default: break;
            }
            // Reached both for unhandled names and for handled names whose arguments matched no
            // branch, such as getMboSet with two arguments.
            return mbo.rt.unknownMethod(inv, "MboRemote(" + mbo.object() + ")");
        }
    }

    /** {@code MboSetRemote} behaviour for one fake set. */
    static final class SetAnswer implements Answer<Object> {
        private final FakeMboSet set;

        SetAnswer(FakeMboSet set) {
            this.set = set;
        }

        /**
         * Set navigation returns null past either end, and that must stay null instead of being
         * wrapped in a proxy.
         */
        private static Object orNull(FakeMbo m) {
            return m == null ? null : m.proxy();
        }

        @Override
        public Object answer(InvocationOnMock inv) throws Throwable {
            Object[] a = inv.getArguments();
            switch (inv.getMethod().getName()) {
                case "getName": return set.object;
                case "getOwner": return set.owner == null ? null : set.owner.proxy();
                case "count": return set.count();
                case "isEmpty": return set.isEmpty();
                case "moveFirst": return orNull(set.moveFirst());
                case "moveNext": return orNull(set.moveNext());
                case "moveLast": return orNull(set.moveLast());
                // Without an argument this returns the record at the current position; with an
                // Integer it returns the record at that index, or null when get finds none.
                case "getMbo": return a.length == 0 ? orNull(set.current()) : orNull(set.get(((Integer) a[0]).intValue()));
                case "add": return orNull(set.add(flags(a, 0)));
                case "setWhere": set.setWhere((String) a[0]); return null;
                case "getWhere": return set.getWhere();
                case "setOrderBy": set.setOrderBy((String) a[0]); return null;
                case "reset": set.reset(); return null;
                case "save": set.save(); return null;
                // Closing is a no-op here, so a closed set can still be used.
                case "close": return null;
                case "deleteAll": set.deleteAll(flags(a, 0)); return null;
                case "sum": return set.sum((String) a[0]);
                case "toString": return set.toString();
                default: break;
            }
            // Labels the fallback with the set's object name so the unhandled call can be traced
            // to its set.
            return set.rt.unknownMethod(inv, "MboSetRemote(" + set.object + ")");
        }
    }
}
