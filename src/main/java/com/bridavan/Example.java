/*
 * Rewrites one class file: reads args[0], runs it through ClassReader, ClassRewriter and
 * ClassWriter, and writes the result to args[1]. A class file outside major versions 47 to 49
 * is refused by ClassRewriter with ClassFormatError, which travels up out of main.
 */
package com.bridavan;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public final class Example {

    public static void main(String[] args) throws Exception {
        ClassReader reader = new ClassReader(Files.readAllBytes(Paths.get(args[0])));
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new ClassRewriter(new ClassVisitor(writer), Opcodes.ASM9), 0);
        Files.write(Paths.get(args[1]), writer.toByteArray());
    }
}
