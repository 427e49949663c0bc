/*
 * Holds an SQL statement string and a server database string, both mutable.
 */
package sydavex.safe.obj

open class itemsql {
    var sqlsyntax: String=""
    var serverdb:String=""

}
