/*
 * The method visitor type that ClassRewriter.visitMethod returns. It adds nothing to the ASM
 * visitor; every method event falls to ASM's forwarding to the delegate.
 */
package com.bridavan;

abstract class MethodVisitor extends org.objectweb.asm.MethodVisitor {

    MethodVisitor(int api, org.objectweb.asm.MethodVisitor mv) {
        super(api, mv);
    }
}
