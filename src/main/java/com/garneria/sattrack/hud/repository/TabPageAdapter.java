package com.garneria.sattrack.hud.repository;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garneria.sattrack.R;

/**
 * The pager behind HomeActivity's three action-bar tabs.
 */
public class TabPageAdapter extends FragmentPagerAdapter
{
	private static final int[] TAB_LAYOUTS = { R.layout.fragment_hud_tab,
			R.layout.fragment_communication_tab, R.layout.fragment_notification_tab };

	public TabPageAdapter(FragmentManager fm)
	{
		super(fm);
	}

	@Override
	public Fragment getItem(int index)
	{
		Fragment fragment = new TabFragment();
		Bundle args = new Bundle();
		args.putInt("layout", TAB_LAYOUTS[index]);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount()
	{
		return TAB_LAYOUTS.length;
	}

	public static class TabFragment extends Fragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			return inflater.inflate(getArguments().getInt("layout"), container, false);
		}
	}
}
