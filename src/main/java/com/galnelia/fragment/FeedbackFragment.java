/*
 * Shows a result screen after registration or feedback: the back button refreshes the current
 * fragment, and the submit button moves on to login. The arguments must hold an int under
 * FEEDBACK_TYPE_KEY, and TYPE_REGISTER swaps in the registration result text and shows a success
 * view.
 */
package com.galnelia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.navigation.NavigationManager;

public class FeedbackFragment extends Fragment {
	/**
	 * Compared with the int read under FEEDBACK_TYPE_KEY; Bundle.getInt returns 0 for a missing
	 * key, which matches TYPE_REGISTER.
	 */
	public static int TYPE_REGISTER = 0;
	public static int TYPE_FEEDBACK = 1;
	public static String FEEDBACK_TYPE_KEY = "FeedbackFragmentTypeKey";
	
	private void showLoginFragment() {
		NavigationManager manager = NavigationManager.getInstance();
		LoginFragment loginFragment = new LoginFragment();
		manager.replaceFragment(getActivity(), loginFragment);
		manager.setPageTitle(getActivity(), "");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feedback, container, false);
		
	  	final MainActivity activity = (MainActivity)getActivity();
		// Hides the activity's sign-in button and shows its back button while this screen is up.
		activity.signInButton.setVisibility(View.GONE);
		activity.backFragmentButton.setVisibility(View.VISIBLE);
		activity.backFragmentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavigationManager manager = NavigationManager.getInstance();
				// Back asks NavigationManager to refresh its current fragment instead of opening a
				// new one.
				manager.refreshCurrentFragment(activity);
			}
		});
		if (getArguments().getInt(FEEDBACK_TYPE_KEY) == TYPE_REGISTER) {
			TextView feedbackTextView = (TextView)view.findViewById(R.id.feedback_result_view);
			feedbackTextView.setText(R.string.feedback_register_result);
			TextView feedbackSuccess = (TextView)view.findViewById(R.id.feedback_register_success);
			feedbackSuccess.setVisibility(View.VISIBLE);
		}
		Button feedbackButton = (Button)view.findViewById(R.id.feedback_submit_button);
		feedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The submit listener only navigates to login and sends nothing from this screen.
				showLoginFragment();
			}
		});
		return view;
	}
}
