// Stand-in for Mixin's weaving: the stand-in's hook points call the handlers of the mixins that target them.
package net.fabricmc.loader.impl;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class MixinWeaver {
    /** Target class name to an instance of each mixin class that targets it. */
    private static final Map<String, List<Object>> MIXINS = new HashMap<>();

    private MixinWeaver() {}

    /** Reads the class-retained @Mixin targets with ASM and keeps an instance of a trivial subclass. */
    public static void register(Class<?> mixin) throws Exception {
        String internal = Type.getInternalName(mixin);
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getClassLoader().getResourceAsStream(internal + ".class")) {
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<Type> targets = new ArrayList<>();
        for (AnnotationNode a : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
            if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
            for (int i = 0; i < a.values.size(); i += 2) {
                if (a.values.get(i).equals("value")) targets.addAll((List<Type>) a.values.get(i + 1));
            }
        }
        if (targets.isEmpty()) throw new IllegalArgumentException(mixin + " has no @Mixin target");

        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, internal + "$Woven", null, internal, null);
        MethodNode init = new MethodNode(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, internal, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.accept(writer);
        writer.visitEnd();
        // Real Mixin never instantiates a mixin class. Here one instance of a generated subclass
        // serves every target object, so a mixin's fields are shared across targets and a
        // handler's this is that instance, not the target.
        Object instance = MethodHandles.privateLookupIn(mixin, MethodHandles.lookup())
                .defineClass(writer.toByteArray()).getDeclaredConstructor().newInstance();
        for (Type target : targets) MIXINS.computeIfAbsent(target.getClassName(), k -> new ArrayList<>()).add(instance);
    }

    /** Runs the @Inject handlers for this method and point ("HEAD" or the called member's name); true when cancelled. */
    public static boolean inject(Class<?> target, String method, String point, Object... args) {
        for (Object mixin : MIXINS.getOrDefault(target.getName(), List.of())) {
            for (Method handler : mixin.getClass().getSuperclass().getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                // Only the first @At is checked, whereas Mixin injects at every @At the annotation
                // lists.
                if (inject == null || !Arrays.asList(inject.method()).contains(method) || !matches(inject.at()[0], point)) continue;
                CallbackInfo ci = new CallbackInfo(method, inject.cancellable());
                Object[] params = Arrays.copyOf(args, args.length + 1);
                params[args.length] = ci;
                invoke(handler, mixin, handler.getParameterCount() == 1 ? new Object[] {ci} : params);
                if (ci.isCancelled()) return true;
            }
        }
        return false;
    }

    /**
     * A call to {@code member} on {@code receiver} inside {@code method}: a @Redirect handler replaces it, a
     * @WrapOperation handler wraps it (its Operation runs the original), else the original runs.
     */
    @SuppressWarnings("unchecked")
    public static <R> R call(Class<?> target, String method, String member, Function<Object[], R> original,
            Object receiver, Object... methodArgs) {
        for (Object mixin : MIXINS.getOrDefault(target.getName(), List.of())) {
            for (Method handler : mixin.getClass().getSuperclass().getDeclaredMethods()) {
                Redirect redirect = handler.getAnnotation(Redirect.class);
                if (redirect != null && Arrays.asList(redirect.method()).contains(method) && matches(redirect.at(), member)) {
                    // The handler gets only the receiver, not the call's arguments, which Mixin
                    // passes after the receiver.
                    return (R) invoke(handler, mixin, new Object[] {receiver});
                }
                WrapOperation wrap = handler.getAnnotation(WrapOperation.class);
                if (wrap != null && Arrays.asList(wrap.method()).contains(method) && matches(wrap.at()[0], member)) {
                    Operation<R> operation = original::apply;
                    Object[] params = new Object[handler.getParameterCount()];
                    params[0] = receiver;
                    params[1] = operation;
                    System.arraycopy(methodArgs, 0, params, 2, params.length - 2);
                    return (R) invoke(handler, mixin, params);
                }
            }
        }
        return original.apply(new Object[] {receiver});
    }

    private static boolean matches(At at, String point) {
        if (at.value().equals("HEAD")) return point.equals("HEAD");
        String t = at.target();
        // Only the member name between ';' and '(' is compared, so owner and descriptor are
        // ignored, whereas Mixin matches the whole target.
        return t.substring(t.indexOf(';') + 1, t.indexOf('(')).equals(point);
    }

    private static Object invoke(Method handler, Object mixin, Object[] params) {
        try {
            handler.setAccessible(true);
            return handler.invoke(mixin, params);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
