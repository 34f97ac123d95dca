// Stand-in for the androidx data-binding runtime (not served): the members this app uses.
package androidx.databinding;

public interface DataBindingComponent {
}
