/*
 * Declares an empty package-private class with no fields or methods.
 */
package allero.util;

class JMFDetectNotifyWrapper$1 {
}
