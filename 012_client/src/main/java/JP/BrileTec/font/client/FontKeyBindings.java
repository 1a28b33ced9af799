/*
 * Builds one open-screen KeyMapping during class initialization and tests client input against it,
 * all through reflection so the same code can run against differing KeyMapping APIs. Creation
 * first tries a constructor taking a category object and falls back to a four-argument constructor
 * taking a category string. The match methods look up KeyMapping methods by name and parameter
 * shape on every call and invoke them on the shared OPEN_SCREEN mapping. They return false when no
 * method fits and wrap invocation failures in IllegalStateException. Because OPEN_SCREEN is built
 * in a static initializer, any first use of the class, such as bootstrap, creates it before
 * registration or matching.
 */
package JP.BrileTec.font.client;

import JP.BrileTec.font.compat.MinecraftApiCompat;
import JP.BrileTec.simpleguiapi.api.SimpleGuiKeyBindingRegistry;
import JP.BrileTec.simpleguiapi.client.SimpleGuiMinecraftCompat;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class FontKeyBindings {

    private static final String OPEN_SCREEN_KEY = "key.font.open_screen";
    private static final String CATEGORY_KEY = "key.category.font.font";
    /**
     * If both creation paths fail, the IllegalStateException from the legacy path escapes the
     * static initializer, so the class fails to initialize.
     */
    public static final KeyMapping OPEN_SCREEN = createOpenScreenKey();

    private FontKeyBindings() {
    }

    public static void bootstrap() {
        SimpleGuiKeyBindingRegistry.registerAll(OPEN_SCREEN);
    }

    /**
     * Returns false when there is no client instance or when any screen is already showing.
     */
    public static boolean shouldOpenManager() {
        Minecraft client = Minecraft.getInstance();
        return client != null && SimpleGuiMinecraftCompat.currentScreen(client) == null;
    }

    /**
     * LinkageError is caught as well, so a class that is missing or incompatible anywhere on the
     * modern path also leads to the legacy path. Failures on the legacy path itself are not caught
     * here.
     */
    private static KeyMapping createOpenScreenKey() {
        try {
            return createModernKeyMapping();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return createLegacyKeyMapping();
        }
    }

    /**
     * Any ReflectiveOperationException from the identifier, category lookup, category creation or
     * constructor lookup reaches createOpenScreenKey and triggers the legacy path.
     */
    private static KeyMapping createModernKeyMapping() throws ReflectiveOperationException {
        Object categoryIdentifier = MinecraftApiCompat.identifier("font", "font");
        Class<?> categoryType = findModernCategoryType();

        // Category creation is serialized on the category type.
        Object category;
        synchronized (categoryType) {
            category = createCategory(categoryType, categoryIdentifier);
        }

        Constructor<KeyMapping> constructor = KeyMapping.class.getConstructor(
                String.class,
                int.class,
                categoryType);
        return constructor.newInstance(OPEN_SCREEN_KEY, 64, category);
    }

    /**
     * Candidates are tried in order and the first loadable class wins. If none loads, the
     * ClassNotFoundException tells the caller to use the legacy constructor.
     */
    private static Class<?> findModernCategoryType() throws ClassNotFoundException {
        String keyMappingClass = KeyMapping.class.getName();
        for (String candidate : new String[] {
            keyMappingClass + "$Category",
            keyMappingClass + "$class_11900",
            "net.minecraft.class_304$class_11900"
        }) {
            try {
                return Class.forName(candidate);
            } catch (ClassNotFoundException ignored) {
                // Try the next known obfuscation mapping.
            }
        }
        throw new ClassNotFoundException(keyMappingClass + "$Category");
    }

    /**
     * Names are tried in priority order. For each name, only public one-parameter methods whose
     * parameter accepts the identifier are considered, and they are invoked with a null receiver.
     */
    private static Object createCategory(Class<?> categoryType, Object identifier)
            throws ReflectiveOperationException {
        // Try known factory method names before falling back to a constructor.
        for (String methodName : new String[] {"register", "create", "method_74698"}) {
            for (Method method : categoryType.getMethods()) {
                if (!method.getName().equals(methodName)
                        || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isAssignableFrom(identifier.getClass())) {
                    continue;
                }

                try {
                    return method.invoke(null, identifier);
                } catch (InvocationTargetException exception) {
                    // Only an IllegalArgumentException thrown inside the factory counts as a
                    // rejection. Any other cause propagates and ends the modern path. The break
                    // exits only the method scan, so other overloads of the same name are skipped.
                    if (!(exception.getCause() instanceof IllegalArgumentException)) {
                        throw exception;
                    }

                    // Rejected identifier; move on to the next method name.
                    break;
                }
            }
        }

        // Used only after every named factory was missing or rejected the identifier. The first
        // public one-argument constructor that accepts the identifier is used.
        for (Constructor<?> constructor : categoryType.getConstructors()) {
            if (constructor.getParameterCount() == 1
                    && constructor.getParameterTypes()[0].isAssignableFrom(identifier.getClass())) {
                return constructor.newInstance(identifier);
            }
        }

        // NoSuchMethodException is a ReflectiveOperationException, so this also sends the caller
        // to the legacy path.
        throw new NoSuchMethodException(categoryType.getName() + " resource identifier constructor");
    }

    /**
     * Passes the first constant of InputConstants.Type and the category string. A failure here has
     * no further fallback.
     */
    private static KeyMapping createLegacyKeyMapping() {
        try {
            Constructor<KeyMapping> constructor = KeyMapping.class.getConstructor(
                    String.class,
                    InputConstants.Type.class,
                    int.class,
                    String.class);
            return constructor.newInstance(
                    OPEN_SCREEN_KEY,
                    InputConstants.Type.values()[0],
                    64,
                    CATEGORY_KEY);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to create Font key binding.", exception);
        }
    }

    /**
     * Both ints are forwarded unchanged. Only methods with an exact (int, int) signature can
     * match.
     */
    public static boolean matchesLegacyKey(int keyCode, int scanCode) {
        return invokeBooleanMatch(new Class<?>[] {int.class, int.class}, keyCode, scanCode);
    }

    public static boolean matchesLegacyMouse(int button) {
        return invokeBooleanMatch(new Class<?>[] {int.class}, button);
    }

    public static boolean matchesModernKey(Object event) {
        return invokeAssignableBooleanMatch(
                event,
                "matches",
                "matchesKey",
                "method_1417");
    }

    /**
     * If MouseButtonEvent exists but createMouseEvent returns null, execution still falls through
     * to the generic scan below.
     */
    public static boolean matchesModernMouse(Object buttonInfo) {
        try {
            Class<?> eventType = Class.forName("net.minecraft.client.input.MouseButtonEvent");
            Object event = createMouseEvent(eventType, buttonInfo);
            if (event != null) {
                return invokeAssignableBooleanMatch(
                        event,
                        "matchesMouse",
                        "matches",
                        "method_1433");
            }
        } catch (ClassNotFoundException ignored) {
            // No MouseButtonEvent class; fall back to the parameter types of the matching methods.
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to evaluate Font mouse binding.", exception);
        }

        try {
            // The first boolean one-argument method whose parameter type can be built from
            // buttonInfo is invoked. Its result is returned even when false, so later candidates
            // are never tried.
            for (Method method : KeyMapping.class.getMethods()) {
                if (method.getReturnType() != boolean.class || method.getParameterCount() != 1) {
                    continue;
                }

                Object event = createMouseEvent(method.getParameterTypes()[0], buttonInfo);
                if (event != null) {
                    return Boolean.TRUE.equals(method.invoke(OPEN_SCREEN, event));
                }
            }
            return false;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to evaluate Font mouse binding.", exception);
        }
    }

    /**
     * Key and mouse checks share this name list, so the parameter types alone pick the method. For
     * example, matchesLegacyMouse(0) tries matches(int), then matchesKey(int), then
     * matchesMouse(int), and the first one that exists decides the result.
     */
    private static boolean invokeBooleanMatch(Class<?>[] parameterTypes, Object... arguments) {
        for (String methodName : new String[] {
            "matches",
            "matchesKey",
            "matchesMouse",
            "method_1417",
            "method_1433"
        }) {
            try {
                Method method = KeyMapping.class.getMethod(methodName, parameterTypes);
                Object result = method.invoke(OPEN_SCREEN, arguments);
                return Boolean.TRUE.equals(result);
            } catch (NoSuchMethodException ignored) {
                // Try the next known method name.
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Failed to evaluate Font key binding.", exception);
            }
        }
        return false;
    }

    /**
     * The named pass does not check the return type, so a non-Boolean result reads as false. The
     * second pass accepts any boolean one-argument method that takes the argument, in getMethods
     * order, which the JDK does not guarantee.
     */
    private static boolean invokeAssignableBooleanMatch(Object argument, String... methodNames) {
        if (argument == null) {
            return false;
        }

        for (String methodName : methodNames) {
            for (Method method : KeyMapping.class.getMethods()) {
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

        for (Method method : KeyMapping.class.getMethods()) {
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

    private static Object createMouseEvent(Class<?> eventType, Object buttonInfo)
            throws ReflectiveOperationException {
        // A null buttonInfo yields null, so matchesModernMouse finds no event on either path and
        // returns false.
        if (buttonInfo == null) {
            return null;
        }

        for (Constructor<?> constructor : eventType.getConstructors()) {
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            // Only a (double, double, X) constructor whose third parameter accepts buttonInfo
            // qualifies. The two doubles are filled with 0.0.
            if (parameterTypes.length == 3
                    && parameterTypes[0] == double.class
                    && parameterTypes[1] == double.class
                    && parameterTypes[2].isAssignableFrom(buttonInfo.getClass())) {
                // The cursor position is irrelevant for matching; only the button info counts.
                return constructor.newInstance(0.0D, 0.0D, buttonInfo);
            }
        }
        return null;
    }
}
