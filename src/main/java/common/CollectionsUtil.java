/*
 * The common base of the result registry's launchers and contracts.
 */
package common;

public abstract class CollectionsUtil {
}
