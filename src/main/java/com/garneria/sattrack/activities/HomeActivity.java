/*
 * Builds a tabbed action bar whose tab names come from an assets properties file, and keeps those
 * tabs in step with a tab ViewPager in both directions. The screen rotation at creation decides
 * where the web and map fragments come from. At 0 or 180 degrees a second pager creates them, and
 * the fields are filled only when the pager asks for each page. At 90 or 270 degrees the fragments
 * are looked up by id in the inflated layout. isStart separates the first tab selection from later
 * ones, and the home action resets it and relaunches this activity.
 */
package com.garneria.sattrack.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.garneria.gentest.Hooks;
import com.garneria.sattrack.R;
import com.garneria.sattrack.hud.repository.AssetsPropertyReader;
import com.garneria.sattrack.hud.repository.TabPageAdapter;

import java.util.Properties;

/**
 *	The HomeActivity displays a top level tab navigation bar. The activity
 *  contains two fragments, {@link MapFragment} and {@link WebFragment}. Depending on the orientation
 *  of the android screen, the activity will either display MapFragment and WebFragment in a
 *  pager or use the fragments from a static layout.
 */
public class HomeActivity extends FragmentActivity implements
		ActionBar.TabListener, ActionBar.OnNavigationListener 
{
	private ActionBar actionBar;
	private TabPageAdapter mAdapter;
	private String[] tabs;
	private ViewPager viewPager;
	private Context context;
	private Properties properties;
	private AssetsPropertyReader assetsPropertyReader;
	/**
	 * Stays true until onTabSelected first runs. getHome sets it back to true before relaunching.
	 */
	private boolean isStart = true;
	private MapFragment mapFragment;
	private WebFragment webFragment;
	private Display display;
	private ViewPager fragmentPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Hooks.getInstance().uiDebug( "Creating HomeActivity instance" );

		// Read before setContentView because setTheme only affects views inflated after it. A
		// missing preference, or any value other than "NIGHT", gives the default theme.
		String theme = getSharedPreferences("app_theme", Context.MODE_PRIVATE).getString("theme_name", null);
		if (theme != null && theme.equals("NIGHT")) {
			setTheme(R.style.nightTheme);
		}
		else {
			setTheme(R.style.Theme_MyAppTheme);
		}

		setContentView(R.layout.activity_home);

		context = this;
		assetsPropertyReader = new AssetsPropertyReader(context);
		properties = assetsPropertyReader.getProperties("androidproject.properties");
		// Always three tabs. A key missing from the properties file gives a tab whose text is
		// null.
		tabs = new String[]{ properties.getProperty("TAB_NAME_1"),
				properties.getProperty("TAB_NAME_2"), properties.getProperty("TAB_NAME_3")};
		viewPager = (ViewPager) findViewById(R.id.tabPager);
		actionBar = getActionBar();
		mAdapter = new TabPageAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		for (String tab_name : tabs) 
		{
			actionBar.addTab(actionBar.newTab().setText(tab_name)
					.setTabListener(this));
		}

		// Swiping the pager selects the matching tab, and onTabSelected then sets the pager's
		// current item. For example, a swipe to page 2 selects tab 2, whose callback sets item 2,
		// which is already current, so the two never fight.
		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
				{

					@Override
					public void onPageSelected(int position) 
					{
						actionBar.setSelectedNavigationItem(position);
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) 
					{

					}

					@Override
					public void onPageScrollStateChanged(int arg0) 
					{

					}

				});
		
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		
		fragmentPager = (ViewPager)findViewById(R.id.fragmentPager);
		
		// The fragment fields are set here only for rotations of 90 or 270 degrees. For 0 or 180
		// degrees they stay null until PortraitPagerAdapter.getItem creates them.
		if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
		{
			fragmentPager.setAdapter(new PortraitPagerAdapter(getSupportFragmentManager()));
		}
		else
		{
			mapFragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment);
			webFragment = (WebFragment)getSupportFragmentManager().findFragmentById(R.id.webFragment);
		}
	}

    @Override
    protected void onDestroy()
    {
        Hooks.getInstance().uiDebug( "HomeActivity instance being destroyed" );
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        Hooks.getInstance().uiDebug( "HomeActivity instance pausing" );
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Hooks.getInstance().uiDebug( "HomeActivity instance resuming" );
        super.onResume();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		// The title is hidden each time the options menu is created, leaving room for the tabs.
		getActionBar().setDisplayShowTitleEnabled(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) 
	{
		// Returning false means list navigation is never handled here; only tab mode is used.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Stays true for every id handled below. Unknown ids take the result from super instead.
		boolean result = true; 
		
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	    	case android.R.id.home:
	       	 getHome();
	            break;
	       case R.id.action_settings:
	            setSettings();
	            break;
	       case R.id.menu_about:
	            setMenuAbout();
	            break;
	       case R.id.menu_status:
	            setMenuStatus();
	            break;
	       case R.id.menu_help:
	            doHelp();
	            break;
	       case R.id.menu_disableTracking:
	            doDisableTrackings();
	            break;
	     default:
	            result = super.onOptionsItemSelected(item);
	            break;
	    }
	    return result;
	}

	public void setSettings()
	{
		Intent settingsIntent = new Intent( this, SettingsActivity.class );

		startActivity( settingsIntent );
	}

	public void setMenuAbout()
	{
		//TODO implement the About
	}

	public void setMenuStatus()
	{
		//TODO implement the Status
	}

	public void	doHelp()
	{
		//TODO implement the help
	}

	public void doDisableTrackings()
	{
		//TODO implement disable tracking call
	}
	
	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, an existing HomeActivity in the task is brought forward and
	 * the activities above it are cleared.
	 */
	public void getHome()
	{
		isStart=true;
		Intent homeIntent = new Intent(this,HomeActivity.class);
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(homeIntent);
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) 
	{
		// Both branches move the pager to the tab's position. Only a selection after the first
		// also makes the pager visible.
		if(!isStart) 
		{
			viewPager.setVisibility(View.VISIBLE);
			viewPager.setCurrentItem(tab.getPosition());
		} 
		else 
		{
			viewPager.setCurrentItem(tab.getPosition());
		}
		isStart = false;
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }
	
	/**
	 * Can return null in portrait until the pager has asked for page 0.
	 */
	public WebFragment getWebFragment() 
	{
		return webFragment;
	}

	/**
	 * Can return null in portrait until the pager has asked for page 1.
	 */
	public MapFragment getMapFragment() 
	{
		return mapFragment;
	}
	
	/**
	 * Page 0 is a WebFragment and page 1 is a MapFragment. Each call to getItem creates a new
	 * instance and points the outer field at it. getCount keeps the index at 0 or 1, so the null
	 * fallback for other indices is not reached through the pager.
	 */
	private class PortraitPagerAdapter extends FragmentPagerAdapter
	{

		public PortraitPagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int index) 
		{
			Fragment fragment = null;
			
			switch (index) 
			{
				case 0:
					Hooks.getInstance().uiDebug( "Getting WebFragment item from PortraitPagerAdaptor" );
					webFragment = new WebFragment();
					fragment = webFragment;
					break;
				case 1:
					Hooks.getInstance().uiDebug( "Getting MapFragment item from PortraitPagerAdaptor" );
					mapFragment = new MapFragment();
					fragment = mapFragment;
					break;
			}
			
			return fragment;
		}

		@Override
		public int getCount() 
		{
			return 2;
		}
		
	}
}
