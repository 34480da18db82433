/*
 * Provides the left drawer menu as a plain list of four entries built in code: profile, change
 * password, feedback and logout, at positions 0 to 3. A tap closes the drawer when setUp has
 * linked one. It then passes the tapped position to the host activity through
 * NavigationDrawerCallbacks.
 */
package bus.host;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 左侧菜单：个人资料、修改密码、意见反馈、退出登录。点击后关闭菜单并回调所在Activity。
 */
public class NavigationDrawerFragment extends Fragment {

	/** 所在Activity必须实现的回调 */
	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// NavigationDrawerCallbacks, so every host activity must implement it.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = new ListView(getActivity());
		list.setBackgroundColor(Color.WHITE);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
				android.R.id.text1, new String[]{
						getString(R.string.nav_profile),
						getString(R.string.nav_modipwd),
						getString(R.string.nav_feedback),
						getString(R.string.nav_logout)}));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return list;
	}

	/**
	 * 关联Activity的菜单布局
	 * @param fragmentId 本Fragment在布局中的id
	 * @param drawerLayout 菜单布局
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// Call this after the host activity's layout contains the fragment, because the container
		// view is looked up there. Before setUp, isDrawerOpen reports false and taps close
		// nothing.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	private void selectItem(int position) {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}
}
