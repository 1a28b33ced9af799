/*
 * Reaches Minecraft client APIs that may exist under any of several class, method or field names,
 * trying each candidate name through reflection. Each public entry point pairs a task with its
 * list of names. The tasks are creating a resource identifier or texture, registering or drawing a
 * texture, writing pixels, reading OpenGL IDs from a render target, resizing it, and running a
 * post-processing chain. findCompatibleMethod matches methods by name, parameter count and runtime
 * argument types, and findField, loadFirstClass and getFirstField do the same for fields and
 * classes. When no candidate fits, most entry points throw IllegalStateException, but
 * processModernPostChain returns false. Exceptions thrown inside an invoked method are unwrapped
 * so the caller sees the real cause.
 */
package JP.BrileTec.font.compat;

import JP.BrileTec.simpleguiapi.api.SimpleGuiDefinition;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

public final class MinecraftApiCompat {
    /**
     * Candidate identifier class names are tried in order; the first one that loads and yields an
     * identifier wins.
     */
    private static final String[] IDENTIFIER_CLASSES = {
            "net.minecraft.resources.Identifier",
            "net.minecraft.resources.ResourceLocation",
            "net.minecraft.class_2960",
    };

    private MinecraftApiCompat() {
    }

    /**
     * Returns an instance of whichever identifier class is present, built from namespace and path.
     * For each class the strategies run in order, and the first non-null result is returned. An
     * absent class is skipped, but a reflective failure on a present class, such as a factory that
     * throws, ends the search with IllegalStateException carrying the real cause. If every class
     * is absent or yields nothing, the method throws.
     */
    public static Object identifier(String namespace, String path) {
        for (final var className : IDENTIFIER_CLASSES) {
            try {
                final var type = Class.forName(className);

                // Known static factories first, then any static (String, String) factory,
                // then a constructor, and finally parsing "namespace:path"
                for (final var methodName : new String[]{
                        "fromNamespaceAndPath",
                        "of",
                        "fromParts"
                }) {
                    // getMethod finds only public methods; a non-static match with this name falls
                    // through to the next name.
                    try {
                        final var method = type.getMethod(
                                methodName,
                                String.class,
                                String.class
                        );

                        if (Modifier.isStatic(method.getModifiers())) {
                            return method.invoke(null, namespace, path);
                        }
                    } catch (NoSuchMethodException ignored) {
                    }
                }

                // Any static method declared on the type itself that takes two Strings and returns
                // the type is tried. Its errors are swallowed so the next candidate can run, and a
                // null result is ignored.
                for (final var method : type.getDeclaredMethods()) {
                    if (Modifier.isStatic(method.getModifiers())
                            && type.isAssignableFrom(method.getReturnType())
                            && method.getParameterCount() == 2
                            && method.getParameterTypes()[0] == String.class
                            && method.getParameterTypes()[1] == String.class
                    ) {
                        try {
                            method.setAccessible(true);

                            final var identifier = method.invoke(
                                    null,
                                    namespace,
                                    path
                            );

                            if (identifier != null) {
                                return identifier;
                            }
                        } catch (ReflectiveOperationException | RuntimeException ignored) {
                        }
                    }
                }

                try {
                    final var constructor = type.getConstructor(
                            String.class,
                            String.class
                    );

                    // A public (String, String) constructor is used as-is; if it fails, the error
                    // is not swallowed and the outer catch ends the search.
                    return constructor.newInstance(namespace, path);
                } catch (NoSuchMethodException ignored) {
                }

                // As a last resort the parts are joined, so identifier("font", "atlas") parses
                // "font:atlas". parse is tried before tryParse, and a null result from parse moves
                // on to tryParse.
                for (final var methodName : new String[]{"parse", "tryParse"}) {
                    try {
                        final var method = type.getMethod(
                                methodName,
                                String.class
                        );

                        final var identifier = method.invoke(
                                null,
                                namespace + ":" + path
                        );

                        if (identifier != null) {
                            return identifier;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }
                }
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(
                        "Could not create a Minecraft resource identifier",
                        unwrap(exception)
                );
            }
        }

        throw new IllegalStateException(
                "Minecraft resource identifier type is unavailable"
        );
    }

    /**
     * Builds a DynamicTexture with whichever public constructor exists: one taking a NativeImage,
     * or one taking a Supplier and a NativeImage, where the supplier returns label.
     * getConstructors has no defined order, so if both exist either may be chosen. Other
     * constructor shapes are skipped, and the method throws when none fits.
     */
    public static DynamicTexture dynamicTexture(
            NativeImage image,
            String label
    ) {
        for (final var constructor : DynamicTexture.class.getConstructors()) {
            final var parameters = constructor.getParameterTypes();

            try {
                if (parameters.length == 1
                        && parameters[0].isAssignableFrom(NativeImage.class)
                ) {
                    return (DynamicTexture) constructor.newInstance(image);
                }

                if (parameters.length == 2
                        && Supplier.class.isAssignableFrom(parameters[0])
                        && parameters[1].isAssignableFrom(NativeImage.class)
                ) {
                    return (DynamicTexture) constructor.newInstance(
                            (Supplier<String>) () -> label,
                            image
                    );
                }
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(
                        "Could not create a Minecraft dynamic texture",
                        unwrap(exception)
                );
            }
        }

        throw new IllegalStateException(
                "Minecraft does not expose a supported DynamicTexture constructor"
        );
    }

    /**
     * Registers texture under identifier with the client's texture manager, using the first
     * candidate name whose method accepts these two arguments.
     */
    public static void registerTexture(
            Minecraft client,
            Object identifier,
            DynamicTexture texture
    ) {
        invokeRequired(
                client.getTextureManager(),
                new String[]{"register", "method_4616"},
                identifier,
                texture
        );
    }

    /**
     * Releases the texture registered under identifier; like registerTexture, it throws
     * IllegalStateException if no candidate method fits.
     */
    public static void releaseTexture(
            Minecraft client,
            Object identifier
    ) {
        invokeRequired(
                client.getTextureManager(),
                new String[]{"release", "method_4615"},
                identifier
        );
    }

    /**
     * Varargs boxes the six ints to Integer. findCompatibleMethod boxes primitive parameter types
     * before comparing, so a drawTexture method on the context that takes int parameters still
     * matches.
     */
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
        invokeRequired(
                context,
                new String[]{"drawTexture"},
                identifier,
                x,
                y,
                width,
                height,
                textureWidth,
                textureHeight
        );
    }

    /**
     * Writes color at (x, y) through the first candidate method that accepts three int-compatible
     * arguments; the value is passed to that method without conversion.
     */
    public static void setNativeImagePixelAbgr(
            NativeImage image,
            int x,
            int y,
            int color
    ) {
        for (final var methodName : new String[]{
                "setPixelABGR",
                "setPixelRGBA",
                "setPixel",
                "method_4305",
        }) {
            if (invokeOptional(image, methodName, x, y, color)) {
                return;
            }
        }

        throw new IllegalStateException(
                "Minecraft does not expose a supported NativeImage pixel writer"
        );
    }

    /**
     * Accessor methods are tried before fields; textureGlId decides which results are accepted.
     */
    public static int colorTextureGlId(RenderTarget target) {
        return textureGlId(
                target,
                new String[]{
                        "getColorTexture",
                        "getColorTextureId",
                        "method_30277",
                },
                new String[]{
                        "colorTextureId",
                        "field_1475",
                }
        );
    }

    public static int depthTextureGlId(RenderTarget target) {
        return textureGlId(
                target,
                new String[]{
                        "getDepthTexture",
                        "getDepthTextureId",
                        "method_30278",
                },
                new String[]{
                        "depthBufferId",
                        "field_1474",
                }
        );
    }

    /**
     * Reads the framebuffer ID from the first candidate field found on the target's class or a
     * superclass. Unlike texture IDs, 0 is accepted here, while a negative or non-Integer value
     * moves on to the next name. Any access failure throws at once instead of trying the remaining
     * names.
     */
    public static int frameBufferId(RenderTarget target) {
        for (final var fieldName : new String[]{
                "frameBufferId",
                "fbo",
                "field_1476",
        }) {
            try {
                final var field = findField(
                        target.getClass(),
                        fieldName
                );

                if (field == null) {
                    continue;
                }

                // findField may return a private field, so access is opened before reading.
                field.setAccessible(true);
                final var value = field.get(target);

                if (value instanceof Integer id && id >= 0) {
                    return id;
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                throw new IllegalStateException(
                        "Could not access the OpenGL framebuffer ID",
                        exception
                );
            }
        }

        throw new IllegalStateException(
                "Minecraft is not using an OpenGL framebuffer backend"
        );
    }

    /**
     * Calls the first public resize candidate that has two parameters, or three with a trailing
     * boolean that receives isMacOs(); candidates of other shapes are skipped.
     */
    public static void resize(
            RenderTarget target,
            int width,
            int height
    ) {
        for (final var method : target.getClass().getMethods()) {
            if (!method.getName().equals("resize")
                    && !method.getName().equals("method_1234")
            ) {
                continue;
            }

            final var parameters = method.getParameterTypes();

            try {
                if (parameters.length == 2) {
                    method.invoke(target, width, height);
                    return;
                }

                if (parameters.length == 3
                        && parameters[2] == boolean.class
                ) {
                    method.invoke(
                            target,
                            width,
                            height,
                            isMacOs()
                    );
                    return;
                }
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(
                        "Could not resize Minecraft's render target",
                        unwrap(exception)
                );
            }
        }

        throw new IllegalStateException(
                "Minecraft does not expose a supported render-target resize method"
        );
    }

    /**
     * Looks up a post-processing chain by identifier for the main target set and runs it on target
     * with the unpooled allocator. The steps are: get the shader manager, look up the chain, read
     * the allocator, then call process. If any step's method, class or field cannot be found, or a
     * lookup returns null, the method returns false so the caller can fall back. An exception
     * thrown by an invoked method is rethrown as IllegalStateException.
     */
    public static boolean processModernPostChain(
            Minecraft client,
            RenderTarget target,
            Object identifier
    ) {
        Method accessor = findCompatibleMethod(
                client.getClass(),
                "getShaderManager"
        );

        if (accessor == null) {
            accessor = findCompatibleMethod(
                    client.getClass(),
                    "method_62887"
            );
        }

        if (accessor == null) {
            return false;
        }

        try {
            final var manager = accessor.invoke(client);

            if (manager == null) {
                return false;
            }

            final var postChainClass = loadFirstClass(
                    "net.minecraft.client.renderer.PostChain",
                    "net.minecraft.class_279"
            );

            final var mainTargetsField = getFirstField(
                    postChainClass,
                    "MAIN_TARGET_ID",
                    "field_53104"
            );

            // The field is static, so get(null) reads the main-target ID, which is wrapped in a
            // one-element set to serve as the chain lookup's second argument.
            final var mainTargets = mainTargetsField.get(null);
            final var getPostChain = findCompatibleMethod(
                    manager.getClass(),
                    "getPostChain",
                    identifier,
                    Set.of(mainTargets)
            );
            // The readable name is tried first, then the alternate name, each matched against the
            // same argument classes.
            final var methodToInvoke = getPostChain != null
                    ? getPostChain
                    : findCompatibleMethod(
                    manager.getClass(),
                    "method_62941",
                    identifier,
                    Set.of(mainTargets)
            );

            if (methodToInvoke == null) {
                return false;
            }

            final var chain = methodToInvoke.invoke(
                    manager,
                    identifier,
                    Set.of(mainTargets)
            );

            if (chain == null) {
                return false;
            }

            final var allocatorClass = loadFirstClass(
                    "com.mojang.blaze3d.resource.GraphicsResourceAllocator",
                    "net.minecraft.class_9922"
            );

            final var allocatorField = getFirstField(
                    allocatorClass,
                    "UNPOOLED",
                    "field_52741"
            );

            final var allocator = allocatorField.get(null);
            // Matching uses the runtime classes of target and allocator, so the process method
            // must accept them in this order.
            final var process = findCompatibleMethod(
                    chain.getClass(),
                    "process",
                    target,
                    allocator
            );
            final var processMethod = process != null
                    ? process
                    : findCompatibleMethod(
                    chain.getClass(),
                    "method_1258",
                    target,
                    allocator
            );

            if (processMethod == null) {
                return false;
            }

            processMethod.invoke(
                    chain,
                    target,
                    allocator
            );

            return true;
        } catch (ClassNotFoundException | NoSuchFieldException ignored) {
            // A missing post-chain or allocator class or field means this API shape is absent, so
            // the method reports "not handled" instead of failing.
            return false;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Could not run Minecraft's post-processing chain",
                    unwrap(exception)
            );
        }
    }

    /**
     * An accessor's result is accepted if it is a positive Integer, or an object whose glId-style
     * method returns a positive Integer. A null result or a missing method moves on to the next
     * accessor. Only after all accessors are fields checked, again accepting only positive
     * Integers, so an ID of 0 counts as unset. A failure inside an invoked accessor throws at
     * once.
     */
    private static int textureGlId(
            RenderTarget target,
            String[] accessors,
            String[] fieldNames
    ) {
        for (final var accessorName : accessors) {
            final var accessor = findCompatibleMethod(
                    target.getClass(),
                    accessorName
            );

            if (accessor == null) {
                continue;
            }

            try {
                final var texture = accessor.invoke(target);

                // Accessors return either a raw ID or a texture object exposing glId
                if (texture instanceof Integer id && id > 0) {
                    return id;
                }

                // An Integer of 0 or less is not null, so it reaches the glId lookup below, finds
                // no such method on Integer, and the loop continues.
                if (texture == null) {
                    continue;
                }

                var glId = findCompatibleMethod(
                        texture.getClass(),
                        "glId"
                );

                if (glId == null) {
                    glId = findCompatibleMethod(
                            texture.getClass(),
                            "method_68427"
                    );
                }

                if (glId == null) {
                    continue;
                }

                final var value = glId.invoke(texture);

                if (value instanceof Integer textureId
                        && textureId > 0
                ) {
                    return textureId;
                }
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(
                        "Could not access the OpenGL texture ID",
                        unwrap(exception)
                );
            }
        }

        try {
            for (final var fieldName : fieldNames) {
                final var field = findField(
                        target.getClass(),
                        fieldName
                );

                if (field == null) {
                    continue;
                }

                field.setAccessible(true);
                final var value = field.get(target);

                if (value instanceof Integer id && id > 0) {
                    return id;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException(
                    "Could not access the OpenGL texture ID",
                    exception
            );
        }

        throw new IllegalStateException(
                "Minecraft is not using an OpenGL texture backend"
        );
    }

    /**
     * Reads the first public static boolean flag found on Minecraft; if neither name is present
     * and readable, it assumes the system is not macOS.
     */
    private static boolean isMacOs() {
        for (final var fieldName : new String[]{
                "ON_OSX",
                "IS_SYSTEM_MAC",
        }) {
            try {
                return Minecraft.class
                        .getField(fieldName)
                        .getBoolean(null);
            } catch (ReflectiveOperationException
                     | RuntimeException ignored) {
            }
        }

        return false;
    }

    /**
     * Finds the first candidate name whose public method accepts these arguments and calls it,
     * discarding any result. The missing-method error names only the first candidate, while an
     * invocation error names the one actually found.
     */
    private static void invokeRequired(
            Object owner,
            String[] candidateNames,
            Object... arguments
    ) {
        Method method = null;
        var successfulName = candidateNames[0];

        for (final var candidateName : candidateNames) {
            method = findCompatibleMethod(
                    owner.getClass(),
                    candidateName,
                    arguments
            );

            if (method != null) {
                successfulName = candidateName;
                break;
            }
        }

        if (method == null) {
            throw new IllegalStateException(
                    owner.getClass().getName()
                            + " does not expose "
                            + candidateNames[0]
            );
        }

        try {
            method.invoke(owner, arguments);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Could not invoke "
                            + successfulName
                            + " on "
                            + owner.getClass().getName(),
                    unwrap(exception)
            );
        }
    }

    /**
     * Works like invokeRequired for a single name, but reports absence as false so callers can try
     * further names; an invoked method that throws still raises IllegalStateException.
     */
    private static boolean invokeOptional(
            Object owner,
            String methodName,
            Object... arguments
    ) {
        final var method = findCompatibleMethod(
                owner.getClass(),
                methodName,
                arguments
        );

        if (method == null) {
            return false;
        }

        try {
            method.invoke(owner, arguments);
            return true;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Could not invoke "
                            + methodName
                            + " on "
                            + owner.getClass().getName(),
                    unwrap(exception)
            );
        }
    }

    /**
     * Returns the first public method, inherited ones included, whose name and parameter count
     * match and whose boxed parameter types accept each non-null argument's runtime class. For
     * example, an Integer argument matches an int parameter. getMethods has no defined order, so
     * among several compatible overloads any one may be picked. setAccessible is applied before
     * returning so that invoking is not blocked when the declaring class is not public.
     */
    private static Method findCompatibleMethod(
            Class<?> type,
            String name,
            Object... arguments
    ) {
        for (final var candidate : type.getMethods()) {
            if (!candidate.getName().equals(name)
                    || candidate.getParameterCount()
                    != arguments.length
            ) {
                continue;
            }

            final var parameters = candidate.getParameterTypes();
            var compatible = true;

            // Null arguments match any parameter type
            for (var index = 0; index < parameters.length; index++) {
                final var argument = arguments[index];

                if (argument != null
                        && !boxed(parameters[index])
                        .isAssignableFrom(
                                argument.getClass()
                        )
                ) {
                    compatible = false;
                    break;
                }
            }

            if (compatible) {
                candidate.setAccessible(true);
                return candidate;
            }
        }

        return null;
    }

    /**
     * Walks from type up through its superclasses, checking declared fields of any visibility.
     * Interfaces are not searched, and null means no class in the chain declares the name.
     */
    private static Field findField(
            Class<?> type,
            String name
    ) {
        var current = type;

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
     * Returns the first class name that loads; the thrown exception lists every name tried.
     */
    private static Class<?> loadFirstClass(
            String... names
    ) throws ClassNotFoundException {
        for (final var name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException ignored) {
            }
        }

        throw new ClassNotFoundException(
                String.join(", ", names)
        );
    }

    /**
     * getField finds only public fields, including inherited ones; the first name present wins and
     * is made accessible.
     */
    private static Field getFirstField(
            Class<?> type,
            String... names
    ) throws NoSuchFieldException {
        for (final var name : names) {
            try {
                final var field = type.getField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }

        throw new NoSuchFieldException(
                type.getName()
                        + " "
                        + String.join(", ", names)
        );
    }

    /**
     * Maps a primitive type to its wrapper so isAssignableFrom can compare it with a boxed
     * argument's class; non-primitive types, and void, come back unchanged.
     */
    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }

        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;

        return type;
    }

    /**
     * Reflection wraps anything thrown by the invoked method in InvocationTargetException.
     * Returning its cause surfaces the real error, and other exceptions are returned as they are.
     */
    private static Throwable unwrap(
            ReflectiveOperationException exception
    ) {
        return exception instanceof InvocationTargetException invocation
                && invocation.getCause() != null
                ? invocation.getCause()
                : exception;
    }
}
