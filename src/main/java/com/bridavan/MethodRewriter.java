/*
 * Wraps the downstream visitor of one method, as ClassRewriter.visitMethod creates it. It runs at
 * the api that the ClassRewriter recorded, and every method event goes on to its delegate
 * unchanged.
 */
package com.bridavan;

final class MethodRewriter extends MethodVisitor {

    MethodRewriter(org.objectweb.asm.MethodVisitor mv, ClassRewriter cr) {
        super(cr.api, mv);
    }
}
