/*
 * Holds an empty entry point; running it does nothing.
 */
package cn.edu.evmenex.test;

public class JavaTest {
    public static void main(String[] args) {
    }
}
