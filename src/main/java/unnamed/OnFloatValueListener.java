/*
 * Callback that receives a single float value.
 */
package unnamed;

public interface OnFloatValueListener {
    void onValue(float f);
}
