/*
 * Listener whose callback ignores its argument; the Calculator passed to the constructor is not
 * kept.
 */
package de.belnorio.android.calspred;

class NoOpAdListener implements com.google.android.gms.ads.s.d_2 {
	NoOpAdListener(Calculator calculator) {
	}

	@Override
	public void a(com.google.android.gms.ads.s.c_2 adResult) {
		// do nothing
	}
}
