/*
 * Prints one fixed greeting line to standard output, then exits.
 */
package com.miravel.test;

public class HelloWorld {
    public static void main(String[] args){
        System.out.println("Hello, World");
    }
}
