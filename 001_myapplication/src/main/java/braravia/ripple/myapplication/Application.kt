/*
 * Declares the class Application, which has no members, constructor parameters or behavior.
 */
package braravia.ripple.myapplication

class Application
