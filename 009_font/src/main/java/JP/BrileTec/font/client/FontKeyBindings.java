/*
 * Builds one class_304 binding for key code 296 under the translation key key.font.open_screen,
 * and offers helpers to register it and to test input against it. Construction is reflective:
 * createOpenScreenKey first tries a constructor whose last parameter is a nested category type,
 * found under one of three class names and built by a factory method or a constructor. On any
 * reflective or linkage failure it falls back to a constructor that takes the category string. The
 * binding is built once, during class initialisation, and matchesLegacyKey and matchesLegacyMouse
 * probe a list of method names on that same instance.
 */
package JP.BrileTec.font.client;

import JP.BrileTec.simpleguiapi.api.SimpleGuiKeyBindingRegistry;
import JP.BrileTec.simpleguiapi.client.SimpleGuiMinecraftCompat;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

public final class FontKeyBindings {
    private static final String OPEN_SCREEN_KEY = "key.font.open_screen";
    private static final String CATEGORY_KEY = "key.category.font.font";
    /**
     * Built in the static initialiser, so if both creation paths fail, the IllegalStateException
     * from createLegacyKeyMapping reaches the first user of this class wrapped in an
     * ExceptionInInitializerError.
     */
    public static final class_304 OPEN_SCREEN = createOpenScreenKey();

    private FontKeyBindings() {
    }

    /**
     * Touching this method also forces OPEN_SCREEN to be created, so the registry always receives
     * a fully built binding.
     */
    public static void bootstrap() {
        SimpleGuiKeyBindingRegistry.registerAll(OPEN_SCREEN);
    }

    /**
     * Returns false when there is no client instance, and true only while SimpleGuiMinecraftCompat
     * reports no current screen.
     */
    public static boolean shouldOpenManager() {
        class_310 client = class_310.method_1551();
        return client != null && SimpleGuiMinecraftCompat.currentScreen(client) == null;
    }

    // Newer game versions take a category object, older ones a category string.
    private static class_304 createOpenScreenKey() {
        try {
            return createModernKeyMapping();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // LinkageError is caught as well, because a missing class_2960.method_60655 or
            // category class fails at link time rather than as a reflective exception.
            return createLegacyKeyMapping();
        }
    }

    private static class_304 createModernKeyMapping() throws ReflectiveOperationException {
        class_2960 id = class_2960.method_60655("font", "font");
        Class<?> categoryType = findModernCategoryType();
        Object category;
        // Category creation holds the monitor of the category's Class object, so two creations
        // started from this code never overlap.
        synchronized (categoryType) {
            category = createCategory(categoryType, id);
        }

        // A NoSuchMethodException here, when no constructor takes this category type, falls
        // through to the legacy path.
        Constructor<class_304> constructor = class_304.class.getConstructor(
            String.class,
            class_3675.class_307.class,
            int.class,
            categoryType
        );
        // Uses the same translation key, key type and code 296 as the legacy path, so both paths
        // produce the same binding.
        return constructor.newInstance(OPEN_SCREEN_KEY, class_3675.class_307.field_1668, 296, category);
    }

    /**
     * The names are tried in order and the first that loads wins; the last one is a fixed literal,
     * so it still matches when class_304 has a different runtime name. If none loads, the
     * ClassNotFoundException sends createOpenScreenKey to the legacy path.
     */
    private static Class<?> findModernCategoryType() throws ClassNotFoundException {
        String keyMappingClass = class_304.class.getName();
        for (String className : new String[] {
            keyMappingClass + "$Category",
            keyMappingClass + "$class_11900",
            "net.minecraft.class_304$class_11900"
        }) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(keyMappingClass + "$Category");
    }

    // Tries the static factory methods first; an IllegalArgumentException from one falls back to the constructor.
    private static Object createCategory(Class<?> categoryType, class_2960 id) throws ReflectiveOperationException {
        // A missing method moves on to the next name. A factory throwing IllegalArgumentException
        // ends the loop and uses the constructor below. Any other failure is rethrown as
        // InvocationTargetException, which createOpenScreenKey treats as a reason to use the
        // string category instead.
        for (String methodName : new String[] {"register", "create", "method_74698"}) {
            try {
                Method method = categoryType.getMethod(methodName, class_2960.class);
                return method.invoke(null, id);
            } catch (NoSuchMethodException ignored) {
            } catch (InvocationTargetException exception) {
                if (!(exception.getCause() instanceof IllegalArgumentException)) {
                    throw exception;
                }
                break;
            }
        }

        // Reached when no factory name exists or one rejected the id; if this constructor is
        // missing too, the exception again leads to the legacy path.
        return categoryType.getConstructor(class_2960.class).newInstance(id);
    }

    private static class_304 createLegacyKeyMapping() {
        try {
            Constructor<class_304> constructor = class_304.class.getConstructor(
                String.class,
                class_3675.class_307.class,
                int.class,
                String.class
            );
            return constructor.newInstance(OPEN_SCREEN_KEY, class_3675.class_307.field_1668, 296, CATEGORY_KEY);
        } catch (ReflectiveOperationException exception) {
            // Wrapped in IllegalStateException, which createOpenScreenKey does not catch, so a
            // failure on both paths is fatal.
            throw new IllegalStateException("Failed to create Font key binding.", exception);
        }
    }

    public static boolean matchesLegacyKey(int keyCode, int scanCode) {
        return invokeBooleanMatch(new Class<?>[] {int.class, int.class}, keyCode, scanCode);
    }

    public static boolean matchesLegacyMouse(int button) {
        return invokeBooleanMatch(new Class<?>[] {int.class}, button);
    }

    /**
     * The first name that has the given parameter list is invoked on OPEN_SCREEN; a null or
     * non-Boolean result counts as no match. If no name fits, it returns false, and a failing
     * invocation becomes an IllegalStateException.
     */
    private static boolean invokeBooleanMatch(Class<?>[] parameterTypes, Object... args) {
        for (String methodName : new String[] {"matches", "matchesKey", "matchesMouse", "method_1417", "method_1433"}) {
            try {
                Method method = class_304.class.getMethod(methodName, parameterTypes);
                Object result = method.invoke(OPEN_SCREEN, args);
                return Boolean.TRUE.equals(result);
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Failed to evaluate Font key binding.", exception);
            }
        }
        return false;
    }
}
