// Stand-in for a support-library interface under the shrunk name android.support.d.a.a_2 the code was
// built against (no served library has it): a cancellation signal whose listener is a_3, told through
// a() when cancellation is requested. CancelSignal implements it. Hands on to nothing.
package android.support.d.a;

public interface a_2 {

	interface a_3 {
		void a();
	}
}
