/*
 * Builds and registers the F7 key mapping that opens the font screen, working across KeyMapping
 * APIs that differ in how the category is passed. The constructor taking a category object is
 * tried by reflection first; if that fails to link, the older constructor that takes a category
 * translation key string is used. Key and mouse matching are likewise done by calling whichever
 * matching method exists.
 */
package JP.BrileTec.font.client;

import JP.BrileTec.font.Font;
import JP.BrileTec.simpleguiapi.api.SimpleGuiKeyBindingRegistry;
import JP.BrileTec.simpleguiapi.client.SimpleGuiMinecraftCompat;

import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public final class FontKeyBindings {
    private static final String OPEN_SCREEN_KEY = "key.font.open_screen";
    private static final String CATEGORY_KEY = "key.category.font.font";

    /**
     * Created once during class initialization, so a failure in both creation paths surfaces as an
     * error when this class is first loaded.
     */
    public static final KeyMapping OPEN_SCREEN = createOpenScreenKey();

    private FontKeyBindings() {
    }

    public static void bootstrap() {
        SimpleGuiKeyBindingRegistry.registerAll(new KeyMapping[] {OPEN_SCREEN});
    }

    /**
     * True only when a client exists and no screen is open, so the key does not open the manager
     * over another screen.
     */
    public static boolean shouldOpenManager() {
        Minecraft client = Minecraft.getInstance();
        return client != null && SimpleGuiMinecraftCompat.currentScreen(client) == null;
    }

    /**
     * Any missing class, method or constructor, or a LinkageError, in the category-object path
     * falls through to the string-category constructor.
     */
    private static KeyMapping createOpenScreenKey() {
        try {
            return createModernKeyMapping();
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return createLegacyKeyMapping();
        }
    }

    /**
     * The category Identifier uses the mod ID as both namespace and path, giving "font:font".
     */
    private static KeyMapping createModernKeyMapping() throws ReflectiveOperationException {
        Identifier id = Identifier.fromNamespaceAndPath(Font.MOD_ID, Font.MOD_ID);
        Class<?> categoryType = findModernCategoryType();
        Object category;
        // The category is created while holding the category class's monitor.
        synchronized (categoryType) {
            category = createCategory(categoryType, id);
        }
        Constructor<KeyMapping> constructor = KeyMapping.class.getConstructor(
                String.class,
                InputConstants.Type.class,
                int.class,
                categoryType
        );
        return constructor.newInstance(
                OPEN_SCREEN_KEY,
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_F7,
                category
        );
    }

    /**
     * Tries each listed class name in order and returns the first that loads; if none loads, the
     * exception names the first candidate.
     */
    private static Class<?> findModernCategoryType() throws ClassNotFoundException {
        String keyMappingClass = KeyMapping.class.getName();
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

    /**
     * Tries each static factory taking an Identifier in order; a missing method moves on to the
     * next name.
     */
    private static Object createCategory(Class<?> categoryType, Identifier id) throws ReflectiveOperationException {
        for (String methodName : new String[] {"register", "create", "method_74698"}) {
            try {
                Method method = categoryType.getMethod(methodName, Identifier.class);
                return method.invoke(null, id);
            } catch (NoSuchMethodException ignored) {
            } catch (InvocationTargetException exception) {
                // An IllegalArgumentException from the factory stops the search and falls back to
                // the constructor below; any other failure is rethrown.
                if (!(exception.getCause() instanceof IllegalArgumentException)) {
                    throw exception;
                }
                break;
            }
        }
        // Reached when no factory exists or one rejected the id; a missing constructor propagates
        // and sends creation to the legacy path.
        return categoryType.getConstructor(Identifier.class).newInstance(id);
    }

    private static KeyMapping createLegacyKeyMapping() {
        try {
            Constructor<KeyMapping> constructor = KeyMapping.class.getConstructor(
                    String.class,
                    InputConstants.Type.class,
                    int.class,
                    String.class
            );
            return constructor.newInstance(
                    OPEN_SCREEN_KEY,
                    InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_F7,
                    CATEGORY_KEY
            );
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to create Font key binding.", exception);
        }
    }

    /**
     * Checks whether a key and scan code pair matches the open-screen key through a two-int
     * matching method.
     */
    public static boolean matchesLegacyKey(int keyCode, int scanCode) {
        return invokeBooleanMatch(new Class<?>[] {int.class, int.class}, keyCode, scanCode);
    }

    public static boolean matchesLegacyMouse(int button) {
        return invokeBooleanMatch(new Class<?>[] {int.class}, button);
    }

    /**
     * Invokes the first listed method on OPEN_SCREEN that exists with these parameter types; only
     * a Boolean TRUE result counts as a match. If no name matches, the result is false, while a
     * failing invocation is wrapped in IllegalStateException.
     */
    private static boolean invokeBooleanMatch(Class<?>[] parameterTypes, Object... args) {
        for (String methodName : new String[] {"matches", "matchesKey", "matchesMouse", "method_1417", "method_1433"}) {
            try {
                Method method = KeyMapping.class.getMethod(methodName, parameterTypes);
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
