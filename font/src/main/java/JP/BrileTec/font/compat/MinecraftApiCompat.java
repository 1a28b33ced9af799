/*
 * Wraps Minecraft client calls whose names or signatures vary behind one stable static API:
 * resource identifiers, dynamic textures and their registration, pixel writes, OpenGL texture and
 * framebuffer ids, render-target resizing and a post-processing chain. Each public method tries a
 * fixed list of candidate class, method, constructor or field names in order and uses the first
 * that fits. When none fits it throws IllegalStateException, except processModernPostChain, which
 * mostly returns false. Lookups share findCompatibleMethod, which matches by name, arity and boxed
 * argument class, and findField, which walks superclasses. Nothing is cached, so every call
 * repeats the reflection.
 */
package JP.BrileTec.font.compat;

import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_276;
import net.minecraft.class_310;

/**
 * Small reflective adapters for Minecraft APIs whose names or signatures differ between versions
 * and mappings.
 */
public final class MinecraftApiCompat {
    /**
     * Candidate identifier classes, tried in order by identifier(). A class that fails to load, or
     * that loads but offers no usable construction path, moves the search on to the next entry.
     */
    private static final String[] IDENTIFIER_CLASSES = new String[] {
            "net.minecraft.resources.Identifier",
            "net.minecraft.resources.ResourceLocation",
            "net.minecraft.class_2960"
    };

    private MinecraftApiCompat() {
    }

    /**
     * Returns Object because the identifier type is only known at runtime; callers hand it back to
     * registerTexture, releaseTexture, drawTexture or processModernPostChain. Per class it tries
     * named static factories, then any static two-String factory, then a public two-String
     * constructor, then a single-String parser. For ("mymod", "glyphs") the parser fallback
     * receives "mymod:glyphs".
     */
    public static Object identifier(String namespace, String path) {
        for (String className : IDENTIFIER_CLASSES) {
            try {
                Class<?> type = Class.forName(className);
                String[] methodNames = new String[] {"fromNamespaceAndPath", "of", "fromParts"};
                for (String methodName : methodNames) {
                    try {
                        Method method = type.getMethod(methodName, String.class, String.class);
                        // An instance method with the same name and signature is skipped rather
                        // than invoked with a null receiver.
                        if (Modifier.isStatic(method.getModifiers())) {
                            // If this factory throws, the exception reaches the outer catch and
                            // aborts the whole search instead of trying the next name.
                            return method.invoke(null, namespace, path);
                        }
                    } catch (NoSuchMethodException ignored) {
                        // Try the next naming convention.
                    }
                }
                // Failures and null results in this scan are swallowed so scanning continues.
                // getDeclaredMethods has no guaranteed order, so when several static factories
                // match, which one wins is not fixed.
                for (Method method : type.getDeclaredMethods()) {
                    if (Modifier.isStatic(method.getModifiers())
                            && type.isAssignableFrom(method.getReturnType())
                            && method.getParameterCount() == 2
                            && method.getParameterTypes()[0] == String.class
                            && method.getParameterTypes()[1] == String.class) {
                        try {
                            // Lets a non-public factory be invoked.
                            method.setAccessible(true);
                            Object value = method.invoke(null, namespace, path);
                            if (value != null) {
                                return value;
                            }
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                            // Try the next static construction path.
                        }
                    }
                }
                try {
                    // Only a public constructor is found here; a missing one falls through to the
                    // parsers.
                    Constructor<?> constructor = type.getConstructor(String.class, String.class);
                    return constructor.newInstance(namespace, path);
                } catch (NoSuchMethodException ignored) {
                    // A missing parser or a null result tries the next parser, but an exception
                    // thrown by a parser aborts the search through the outer catch.
                    for (String methodName : new String[]{"parse", "tryParse"}) {
                        try {
                            Method method = type.getMethod(methodName, String.class);
                            Object value = method.invoke(null, namespace + ":" + path);
                            if (value != null) {
                                return value;
                            }
                        } catch (NoSuchMethodException missingParser) {
                            // Try the next parser.
                        }
                    }
                }
            } catch (ClassNotFoundException ignored) {
                // Try the next supported Minecraft mapping.
            } catch (ReflectiveOperationException exception) {
                // unwrap makes the identifier code's own exception the cause rather than the
                // reflective wrapper.
                throw new IllegalStateException("Could not create a Minecraft resource identifier", unwrap(exception));
            }
        }
        throw new IllegalStateException("Minecraft resource identifier type is unavailable");
    }

    /**
     * Uses the first public constructor, in getConstructors order, whose single parameter accepts
     * class_1011, or whose parameters are a Supplier followed by one accepting class_1011.
     * debugName is only used in the second form. Constructors of any other shape are skipped.
     */
    public static class_1043 dynamicTexture(class_1011 image, String debugName) {
        for (Constructor<?> constructor : class_1043.class.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            try {
                if (parameters.length == 1 && parameters[0].isAssignableFrom(class_1011.class)) {
                    return (class_1043) constructor.newInstance(image);
                }
                if (parameters.length == 2
                        && Supplier.class.isAssignableFrom(parameters[0])
                        && parameters[1].isAssignableFrom(class_1011.class)) {
                    // The Supplier's element type is erased and cannot be checked here, so a
                    // String supplier is passed as is.
                    Supplier<String> supplier = () -> debugName;
                    return (class_1043) constructor.newInstance(supplier, image);
                }
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not create a Minecraft dynamic texture", unwrap(exception));
            }
        }
        throw new IllegalStateException("Minecraft does not expose a supported DynamicTexture constructor");
    }

    /**
     * The identifier must be an instance of whatever type the matched method declares, such as the
     * value returned by identifier().
     */
    public static void registerTexture(class_310 client, Object identifier, class_1043 texture) {
        invokeRequired(client.method_1531(), new String[]{"register", "method_4616"}, identifier, texture);
    }

    /**
     * Uses the same receiver and identifier rules as registerTexture, with release or method_4615
     * as the candidate names.
     */
    public static void releaseTexture(class_310 client, Object identifier) {
        invokeRequired(client.method_1531(), new String[]{"release", "method_4615"}, identifier);
    }

    public static void drawTexture(
            SimpleGuiDefinition.OverlayRenderContext context,
            Object identifier,
            int x,
            int y,
            int width,
            int height,
            int textureWidth,
            int textureHeight
    ) {
        // The ints are autoboxed to Integer, and boxed() lets them match int parameters. Any
        // public drawTexture with seven compatible parameters on the context's runtime class is
        // used.
        invokeRequired(context, new String[]{"drawTexture"},
                identifier, x, y, width, height, textureWidth, textureHeight);
    }

    /**
     * The same int is passed unchanged to whichever writer matches first; each candidate must
     * accept three arguments compatible with Integer.
     */
    public static void setNativeImagePixelAbgr(class_1011 image, int x, int y, int abgr) {
        String[] names = {"setPixelABGR", "setPixelRGBA", "setPixel", "method_4305"};
        for (String name : names) {
            if (invokeOptional(image, name, x, y, abgr)) {
                return;
            }
        }
        throw new IllegalStateException("Minecraft does not expose a supported NativeImage pixel writer");
    }

    /**
     * Passes the color-texture accessor and field names to textureGlId.
     */
    public static int colorTextureGlId(class_276 target) {
        return textureGlId(target, new String[]{"getColorTexture", "getColorTextureId", "method_30277"},
                new String[]{"colorTextureId", "field_1475"});
    }

    /**
     * Passes the depth-texture accessor and field names to textureGlId.
     */
    public static int depthTextureGlId(class_276 target) {
        return textureGlId(target, new String[]{"getDepthTexture", "getDepthTextureId", "method_30278"},
                new String[]{"depthBufferId", "field_1474"});
    }

    /**
     * Reads the first listed field found on the target's class or its superclasses that holds a
     * non-negative Integer, so 0 is accepted here, unlike texture ids. A non-Integer or negative
     * value moves on to the next name. A reflective or runtime failure throws at once.
     */
    public static int frameBufferId(class_276 target) {
        for (String name : new String[] {"frameBufferId", "fbo", "field_1476"}) {
            try {
                Field field = findField(target.getClass(), name);
                if (field == null) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(target);
                if (value instanceof Integer id && id >= 0) {
                    return id;
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                throw new IllegalStateException("Could not access the OpenGL framebuffer ID", exception);
            }
        }
        throw new IllegalStateException("Minecraft is not using an OpenGL framebuffer backend");
    }

    /**
     * Invokes the first public resize or method_1234, in getMethods order, taking either two
     * parameters or three ending in boolean. The flag comes from isMacOs(). The types of the two
     * sizes are not checked before invoking.
     */
    public static void resize(class_276 target, int width, int height) {
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals("resize") && !method.getName().equals("method_1234")) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            try {
                if (parameters.length == 2) {
                    method.invoke(target, width, height);
                    return;
                }
                if (parameters.length == 3 && parameters[2] == boolean.class) {
                    method.invoke(target, width, height, isMacOs());
                    return;
                }
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not resize Minecraft's render target", unwrap(exception));
            }
        }
        throw new IllegalStateException("Minecraft does not expose a supported render-target resize method");
    }

    /**
     * Steps: fetch the shader manager, read the static main-target id from the post-chain class,
     * and ask the manager for effectId's chain with a set holding only that id. Then read the
     * static unpooled allocator and call process(target, allocator). It returns false when a piece
     * is missing or a step yields null, so the caller can fall back. It returns true only after
     * process ran.
     */
    public static boolean processModernPostChain(class_310 client, class_276 target, Object effectId) {
        Method shaderAccessor = findCompatibleMethod(client.getClass(), "getShaderManager");
        if (shaderAccessor == null) {
            shaderAccessor = findCompatibleMethod(client.getClass(), "method_62887");
        }
        if (shaderAccessor == null) {
            return false;
        }
        try {
            Object shaderManager = shaderAccessor.invoke(client);
            if (shaderManager == null) {
                return false;
            }
            Class<?> postChainType = loadFirstClass(
                    "net.minecraft.client.renderer.PostChain",
                    "net.minecraft.class_279"
            );
            // get(null) reads a static field. getFirstField finds only public fields.
            Object mainTargetId = getFirstField(postChainType, "MAIN_TARGET_ID", "field_53104").get(null);
            Method findPostChain = findCompatibleMethod(
                    shaderManager.getClass(),
                    "getPostChain",
                    effectId,
                    Set.of(mainTargetId)
            );
            if (findPostChain == null) {
                findPostChain = findCompatibleMethod(
                        shaderManager.getClass(),
                        "method_62941",
                        effectId,
                        Set.of(mainTargetId)
                );
            }
            if (findPostChain == null) {
                return false;
            }
            // A new set with the same single element is built for the actual call.
            Object postChain = findPostChain.invoke(shaderManager, effectId, Set.of(mainTargetId));
            if (postChain == null) {
                return false;
            }
            Class<?> allocatorType = loadFirstClass(
                    "com.mojang.blaze3d.resource.GraphicsResourceAllocator",
                    "net.minecraft.class_9922"
            );
            Object allocator = getFirstField(allocatorType, "UNPOOLED", "field_52741").get(null);
            Method process = findCompatibleMethod(postChain.getClass(), "process", target, allocator);
            if (process == null) {
                process = findCompatibleMethod(postChain.getClass(), "method_1258", target, allocator);
            }
            if (process == null) {
                return false;
            }
            process.invoke(postChain, target, allocator);
            return true;
        } catch (ClassNotFoundException | NoSuchFieldException exception) {
            return false;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not run Minecraft's post-processing chain", unwrap(exception));
        }
    }

    /**
     * Accessors come first. An Integer result greater than 0 is returned directly; any other
     * non-null object is asked for glId or method_68427, whose positive Integer is used. A null
     * result, a missing getter or a non-positive id moves on to the next accessor. Listed fields
     * are checked last.
     */
    private static int textureGlId(class_276 target, String[] methodNames, String[] fieldNames) {
        for (String name : methodNames) {
            Method method = findCompatibleMethod(target.getClass(), name);
            if (method == null) {
                continue;
            }
            try {
                Object texture = method.invoke(target);
                // Example: an accessor returning 0 fails this test and is not null, so glId is
                // looked up on Integer, is not found, and the next accessor is tried.
                if (texture instanceof Integer id && id > 0) {
                    return id;
                }
                if (texture == null) {
                    continue;
                }
                Method getter = findCompatibleMethod(texture.getClass(), "glId");
                if (getter == null) {
                    getter = findCompatibleMethod(texture.getClass(), "method_68427");
                }
                if (getter == null) {
                    continue;
                }
                Object id = getter.invoke(texture);
                if (id instanceof Integer value && value > 0) {
                    return value;
                }
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not access the OpenGL texture ID", unwrap(exception));
            }
        }
        try {
            for (String name : fieldNames) {
                Field field = findField(target.getClass(), name);
                if (field == null) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(target);
                if (value instanceof Integer id && id > 0) {
                    return id;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Could not access the OpenGL texture ID", exception);
        }
        throw new IllegalStateException("Minecraft is not using an OpenGL texture backend");
    }

    /**
     * Reads the first public static field ON_OSX or IS_SYSTEM_MAC on class_310 whose value
     * getBoolean can read. A missing or non-boolean field moves on, and false is the default.
     */
    private static boolean isMacOs() {
        for (String name : new String[] {"ON_OSX", "IS_SYSTEM_MAC"}) {
            try {
                Field field = class_310.class.getField(name);
                return field.getBoolean(null);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next field name. If none exists, default off below.
            }
        }
        return false;
    }

    /**
     * The first candidate name with a compatible method wins. The not-found message names only
     * names[0], while selected records the name that actually ran, for the invocation-failure
     * message.
     */
    private static void invokeRequired(Object target, String[] names, Object... arguments) {
        Method method = null;
        String selected = names[0];
        for (String name : names) {
            method = findCompatibleMethod(target.getClass(), name, arguments);
            if (method != null) {
                selected = name;
                break;
            }
        }
        if (method == null) {
            throw new IllegalStateException(target.getClass().getName() + " does not expose " + names[0]);
        }
        try {
            method.invoke(target, arguments);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not invoke " + selected + " on " + target.getClass().getName(),
                    unwrap(exception));
        }
    }

    /**
     * Returns false only when no compatible method exists. A method that exists but throws is an
     * error, not a false.
     */
    private static boolean invokeOptional(Object target, String methodName, Object... arguments) {
        Method method = findCompatibleMethod(target.getClass(), methodName, arguments);
        if (method == null) {
            return false;
        }
        try {
            method.invoke(target, arguments);
            return true;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not invoke " + methodName + " on " + target.getClass().getName(),
                    unwrap(exception));
        }
    }

    /**
     * Searches public methods, including inherited ones, for an equal name and arity where each
     * non-null argument's class is assignable to the boxed parameter type. The first match in
     * getMethods order wins. Arguments (5, 7, 255) match (int,int,int) but not (int,int,long),
     * because Integer is not assignable to Long.
     */
    private static Method findCompatibleMethod(Class<?> type, String name, Object... arguments) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            boolean compatible = true;
            for (int index = 0; index < parameters.length; index++) {
                Object argument = arguments[index];
                if (argument == null) {
                    continue;
                }
                if (!boxed(parameters[index]).isAssignableFrom(argument.getClass())) {
                    compatible = false;
                    break;
                }
            }
            if (compatible) {
                // Needed so a public method declared on a non-public class can still be invoked.
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Checks declared fields of any visibility from type upward, so the nearest class wins when a
     * name is shadowed. Returns null when no class in the chain declares the field.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Returns the first class that loads. The exception message lists every name tried.
     */
    private static Class<?> loadFirstClass(String... names) throws ClassNotFoundException {
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException ignored) {
                // Try another Minecraft mapping.
            }
        }
        throw new ClassNotFoundException(String.join(", ", names));
    }

    /**
     * getField sees public fields only, including inherited ones. The exception names the type and
     * every candidate.
     */
    private static Field getFirstField(Class<?> type, String... names) throws NoSuchFieldException {
        for (String name : names) {
            try {
                Field field = type.getField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // Try another Minecraft mapping.
            }
        }
        throw new NoSuchFieldException(type.getName() + " " + String.join(", ", names));
    }

    /**
     * Maps a primitive to its wrapper so autoboxed arguments can be tested with isAssignableFrom.
     * void falls through unchanged.
     */
    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return type;
    }

    /**
     * Only an InvocationTargetException with a cause is unwrapped. Other reflective errors, such
     * as IllegalAccessException, are returned as they are.
     */
    private static Throwable unwrap(ReflectiveOperationException exception) {
        if (exception instanceof InvocationTargetException invocation && invocation.getCause() != null) {
            return invocation.getCause();
        }
        return exception;
    }
}
