/*
 * The class visitor that ClassRewriter extends and takes as its delegate. It adds nothing to the
 * ASM visitor: it fixes the api at ASM9, and every event falls to ASM's forwarding, so any ASM
 * visitor, such as a ClassWriter, can be wrapped in it and handed to ClassRewriter.
 */
package com.bridavan;

import org.objectweb.asm.Opcodes;

class ClassVisitor extends org.objectweb.asm.ClassVisitor {

    public ClassVisitor(org.objectweb.asm.ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }
}
