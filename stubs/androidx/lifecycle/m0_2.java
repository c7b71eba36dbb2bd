// Stands in for androidx.lifecycle's ViewModel (shrunken names: a() is onCleared).
package androidx.lifecycle;

public abstract class m0_2 {
    public void a() {
    }
}
