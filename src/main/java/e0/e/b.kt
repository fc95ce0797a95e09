package e0.e

/**
 * Empty open base that c_2 extends.
 */
open class b {
}
