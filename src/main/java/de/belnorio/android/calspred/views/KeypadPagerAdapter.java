/*
 * Supplies a fixed, ordered set of fragments to the view pager, one page per fragment.
 */
package de.belnorio.android.calspred.views;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.belnorio.android.calspred.Calculator;

public class KeypadPagerAdapter extends FragmentPagerAdapter {
    
    /**
     * The array is kept as passed in, so page count and order follow the constructor arguments
     * exactly.
     */
    private final Fragment[] fragments;
    
	public KeypadPagerAdapter(Calculator calc, FragmentManager fragmentManager, Fragment... fragments) {
		super(fragmentManager);
		this.fragments = fragments;
	}
	
	@Override
	public int getCount() {
		return fragments.length;
	}
	
	@Override
	public Fragment getItem(int position) {
		// The same fragment instance comes back for a position each time; a position outside the
		// array throws.
		return fragments[position];
	}
	
}
