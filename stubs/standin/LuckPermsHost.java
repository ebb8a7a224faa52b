// Stand-in for the permissions plugin (LuckPerms): registers an API object with LuckPermsProvider, as the plugin does, answering users' meta values.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

final class LuckPermsHost {
    private LuckPermsHost() {}

    /** meta: player to (meta key to value); a player in it is a loaded user, any other is not. */
    static void register(Map<UUID, Map<String, String>> meta) {
        try {
            Method getMetaValue = CachedMetaData.class.getMethod("getMetaValue", String.class);
            Method getMetaData = CachedDataManager.class.getMethod("getMetaData");
            Method getCachedData = User.class.getMethod("getCachedData");
            UserManager users = answer(UserManager.class, UserManager.class.getMethod("getUser", UUID.class), a -> {
                Map<String, String> values = meta.get((UUID) a[0]);
                if (values == null) return null;
                CachedMetaData data = answer(CachedMetaData.class, getMetaValue, k -> values.get((String) k[0]));
                CachedDataManager cached = answer(CachedDataManager.class, getMetaData, n -> data);
                return answer(User.class, getCachedData, n -> cached);
            });
            LuckPerms api = answer(LuckPerms.class, LuckPerms.class.getMethod("getUserManager"), a -> users);
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An implementation of the interface that answers the one method and throws for every other. */
    private static <T> T answer(Class<T> type, Method method, Function<Object[], Object> body) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.equals(method)) return body.apply(a);
            throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName());
        }));
    }
}
