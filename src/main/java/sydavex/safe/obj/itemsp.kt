/*
 * Declares an empty open class that other classes can extend.
 */
package sydavex.safe.obj

open  class itemsp {
}
