// Stand-in for the unserved Firebase ML Kit class: only the type that VisionImageProcessor's throws clause names.
package com.google.firebase.ml.common;

/**
 * Failure of an ML Kit call. Nothing in the ZXing-backed stand-in throws it.
 */
public class FirebaseMLException extends Exception {
}
