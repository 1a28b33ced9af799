/*
 * Builds one class_304 binding, OPEN_SCREEN, with default key F7, and tests whether input events
 * match it, finding every constructor and match method by reflection so the same code works across
 * differing class_304 APIs. Creation first tries a constructor that takes a category object, which
 * is located by class name and made through a static factory or a constructor. If that fails, it
 * falls back to a constructor that takes a category string. Matching first tries named boolean
 * methods on class_304, then any one-argument boolean method that accepts the argument. Mouse
 * input is first wrapped in an event object at position 0,0. bootstrap hands the already-built
 * binding to SimpleGuiKeyBindingRegistry.
 */
package JP.BrileTec.font.client;

import JP.BrileTec.font.compat.MinecraftApiCompat;
import JP.BrileTec.simpleguiapi.api.SimpleGuiKeyBindingRegistry;
import JP.BrileTec.simpleguiapi.client.SimpleGuiMinecraftCompat;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class FontKeyBindings {
    private static final String OPEN_SCREEN_KEY = "key.font.open_screen";
    private static final String CATEGORY_KEY = "key.category.font.font";

    /**
     * Built once during class initialization. If both the modern and the legacy construction fail,
     * the IllegalStateException from createLegacyKeyMapping makes class initialization itself
     * fail.
     */
    public static final class_304 OPEN_SCREEN = createOpenScreenKey();

    private FontKeyBindings() {
    }

    public static void bootstrap() {
        SimpleGuiKeyBindingRegistry.registerAll(new class_304[]{OPEN_SCREEN});
    }

    public static boolean shouldOpenManager() {
        class_310 client = class_310.method_1551();
        // Returns false when no client instance exists or while any screen is shown, as reported
        // by SimpleGuiMinecraftCompat.
        return client != null && SimpleGuiMinecraftCompat.currentScreen(client) == null;
    }

    private static class_304 createOpenScreenKey() {
        try {
            return createModernKeyMapping();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // LinkageError is caught as well, so a class or member that fails to resolve during
            // the modern attempt also leads to the legacy constructor instead of propagating.
            return createLegacyKeyMapping();
        }
    }

    private static class_304 createModernKeyMapping() throws ReflectiveOperationException {
        Object id = MinecraftApiCompat.identifier("font", "font");
        Class<?> categoryType = findModernCategoryType();
        Object category;
        // Locks on the category Class object, so two callers of this code never run createCategory
        // at the same moment.
        synchronized (categoryType) {
            category = createCategory(categoryType, id);
        }
        // The modern constructor takes the translation key, the GLFW key code and the category
        // object made above.
        Constructor<class_304> constructor = class_304.class.getConstructor(
                String.class,
                int.class,
                categoryType
        );
        return constructor.newInstance(OPEN_SCREEN_KEY, GLFW.GLFW_KEY_F7, category);
    }

    private static Class<?> findModernCategoryType() throws ClassNotFoundException {
        String keyMappingClass = class_304.class.getName();
        // Names are tried in order and the first class that loads wins. The last entry is a fixed
        // name that duplicates the second when class_304 is named net.minecraft.class_304 at
        // runtime. Throwing when none loads sends createOpenScreenKey to the legacy path.
        String[] candidates = {
                keyMappingClass + "$Category",
                keyMappingClass + "$class_11900",
                "net.minecraft.class_304$class_11900"
        };

        for (String className : candidates) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ignored) {
            }
        }

        throw new ClassNotFoundException(keyMappingClass + "$Category");
    }

    private static Object createCategory(Class<?> categoryType, Object id) throws ReflectiveOperationException {
        // Factory names are tried in this order. A method qualifies only if it has one parameter
        // that accepts the identifier's runtime class, and it is invoked with a null target, so it
        // must be static.
        for (String methodName : new String[]{"register", "create", "method_74698"}) {
            for (Method method : categoryType.getMethods()) {
                if (!method.getName().equals(methodName)
                        || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isAssignableFrom(id.getClass())) {
                    continue;
                }
                try {
                    return method.invoke(null, id);
                } catch (InvocationTargetException exception) {
                    // An IllegalArgumentException thrown inside the factory stops the search for
                    // the current name and moves on to the next name. Once all names are
                    // exhausted, the constructor search below runs. Any other cause is rethrown.
                    if (exception.getCause() instanceof IllegalArgumentException) {
                        break;
                    }
                    throw exception;
                }
            }
        }

        // Fallback used when no factory produced a category: the first public one-argument
        // constructor whose parameter accepts the identifier.
        for (Constructor<?> constructor : categoryType.getConstructors()) {
            if (constructor.getParameterCount() != 1
                    || !constructor.getParameterTypes()[0].isAssignableFrom(id.getClass())) {
                continue;
            }
            return constructor.newInstance(id);
        }

        throw new NoSuchMethodException(categoryType.getName() + " resource identifier constructor");
    }

    private static class_304 createLegacyKeyMapping() {
        try {
            Constructor<class_304> constructor = class_304.class.getConstructor(
                    String.class,
                    class_3675.class_307.class,
                    int.class,
                    String.class
            );
            // Passes the first declared constant of class_3675.class_307. This is the last
            // fallback, so a reflective failure here is wrapped and rethrown rather than retried.
            return constructor.newInstance(
                    OPEN_SCREEN_KEY,
                    class_3675.class_307.values()[0],
                    GLFW.GLFW_KEY_F7,
                    CATEGORY_KEY
            );
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to create Font key binding.", exception);
        }
    }

    public static boolean matchesLegacyKey(int keyCode, int scanCode) {
        return invokeBooleanMatch(
                new Class<?>[]{int.class, int.class},
                keyCode,
                scanCode
        );
    }

    public static boolean matchesLegacyMouse(int button) {
        return invokeBooleanMatch(
                new Class<?>[]{int.class},
                button
        );
    }

    /**
     * A null event yields false through invokeAssignableBooleanMatch's null check.
     */
    public static boolean matchesModernKey(Object event) {
        return invokeAssignableBooleanMatch(
                event,
                "matches",
                "matchesKey",
                "method_1417"
        );
    }

    public static boolean matchesModernMouse(Object buttonInfo) {
        try {
            // If this event class is absent, or createMouseEvent finds no suitable constructor or
            // gets a null buttonInfo, control falls through to the generic scan below.
            Class<?> eventType = Class.forName("net.minecraft.client.input.MouseButtonEvent");
            Object event = createMouseEvent(eventType, buttonInfo);
            if (event != null) {
                return invokeAssignableBooleanMatch(
                        event,
                        "matchesMouse",
                        "matches",
                        "method_1433"
                );
            }
        } catch (ClassNotFoundException ignored) {
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to evaluate Font mouse binding.", exception);
        }

        try {
            // Picks the first public boolean one-argument method whose parameter type has a
            // (double, double, buttonInfo) constructor. Java does not define the order of
            // getMethods, so which method matches first is not fixed.
            for (Method method : class_304.class.getMethods()) {
                if (method.getReturnType() != boolean.class
                        || method.getParameterCount() != 1) {
                    continue;
                }

                Object event = createMouseEvent(method.getParameterTypes()[0], buttonInfo);
                if (event == null) {
                    continue;
                }

                return Boolean.TRUE.equals(method.invoke(OPEN_SCREEN, event));
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to evaluate Font mouse binding.", exception);
        }

        return false;
    }

    /**
     * Names are tried in order using exact parameter types, and the first method that exists
     * decides the result. Key and mouse names share one list and are told apart only by signature:
     * (int, int) for keys, (int) for mouse. A non-Boolean result counts as false, and false is
     * also returned when no name resolves.
     */
    private static boolean invokeBooleanMatch(Class<?>[] parameterTypes, Object... args) {
        String[] candidateNames = {"matches", "matchesKey", "matchesMouse", "method_1417", "method_1433"};
        for (String methodName : candidateNames) {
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

    /**
     * Runs two passes. The named pass tries each name in order against any one-parameter method
     * that accepts the argument's class. The generic pass then accepts any such method that
     * returns boolean. The first method found in either pass decides the result.
     */
    private static boolean invokeAssignableBooleanMatch(Object argument, String... methodNames) {
        if (argument == null) {
            return false;
        }

        for (String methodName : methodNames) {
            for (Method method : class_304.class.getMethods()) {
                if (!method.getName().equals(methodName)
                        || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isAssignableFrom(argument.getClass())) {
                    continue;
                }

                try {
                    return Boolean.TRUE.equals(method.invoke(OPEN_SCREEN, argument));
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Failed to evaluate Font key binding.", exception);
                }
            }
        }

        for (Method method : class_304.class.getMethods()) {
            if (method.getReturnType() != boolean.class
                    || method.getParameterCount() != 1
                    || !method.getParameterTypes()[0].isAssignableFrom(argument.getClass())) {
                continue;
            }

            try {
                return Boolean.TRUE.equals(method.invoke(OPEN_SCREEN, argument));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Failed to evaluate Font key binding.", exception);
            }
        }

        return false;
    }

    /**
     * Returns null for a null buttonInfo or when no public three-parameter constructor of the form
     * (double, double, type accepting buttonInfo) exists. The two coordinates are always 0.0, so
     * buttonInfo is the only caller data in the event.
     */
    private static Object createMouseEvent(Class<?> eventType, Object buttonInfo) throws ReflectiveOperationException {
        if (buttonInfo == null) {
            return null;
        }

        for (Constructor<?> constructor : eventType.getConstructors()) {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            if (parameterTypes.length != 3
                    || parameterTypes[0] != double.class
                    || parameterTypes[1] != double.class
                    || !parameterTypes[2].isAssignableFrom(buttonInfo.getClass())) {
                continue;
            }

            return constructor.newInstance(0.0D, 0.0D, buttonInfo);
        }

        return null;
    }
}
