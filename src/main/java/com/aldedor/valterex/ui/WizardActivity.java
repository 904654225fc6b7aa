/*
 * Runs a four-page onboarding pager with a circle page indicator. Pages 0 to 2 are built from
 * parallel resource arrays, and page 3 is a guest page where the user must accept the terms before
 * continuing. The continue button first checks Google Play services. On success it checks the
 * terms flag: an unticked box brings up the terms dialog, which ticks the box when closed. A
 * ticked box marks the wizard done, opens the home screen, sends an analytics event and starts a
 * job that records acceptance.
 */
package com.aldedor.valterex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldedor.valterex.R;
import com.aldedor.valterex.WebViewActivity;
import com.aldedor.valterex.common.AccountUtils;
import com.aldedor.valterex.common.BaseActionBarActivity;
import com.aldedor.valterex.common.Utils.GaUtils;
import com.aldedor.valterex.homeUi.HomeActivity;
import com.aldedor.valterex.jobs.AcceptTAndCJob;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.viewpagerindicator.CirclePageIndicator;

public class WizardActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard);

        // The current time is the base for item ids. A new activity instance therefore gets new
        // ids and cannot match fragments tagged under an older base.
        WizardPagerAdapter wizardPagerAdapter =
                new WizardPagerAdapter(this, getSupportFragmentManager(),
                        System.currentTimeMillis());
        ViewPager pager = (ViewPager) findViewById(R.id.wizard);
        pager.setAdapter(wizardPagerAdapter);

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        circlePageIndicator.setFillColor(getResources().getColor(R.color.blue));
        circlePageIndicator.setStrokeColor(getResources().getColor(R.color.blue_transparent));
        // setViewPager needs the pager to already have an adapter, so it comes after setAdapter.
        circlePageIndicator.setViewPager(pager);

    }

    public static class WizardPagerAdapter extends FragmentPagerAdapter {

        /**
         * Filled from resources in the constructor and indexed by page position. Each array needs
         * an entry for positions 0 to 2, or getItem throws ArrayIndexOutOfBoundsException.
         */
        String titles[];
        String descriptions[];
        /**
         * Drawable for each page, indexed by position like the resource arrays.
         */
        int signs[] = {R.drawable.boarding_welcome, R.drawable.boarding_find, R.drawable.boarding_connect, R.drawable.boarding_join};
        String backgroundColors[];
        private long id;

        public WizardPagerAdapter(Context context, FragmentManager fm, long id) {
            super(fm);
            titles = context.getResources().getStringArray(R.array.WIZARD_TITLES);
            descriptions = context.getResources().getStringArray(R.array.WIZARD_DESCRPTIONS);
            backgroundColors = context.getResources().getStringArray(R.array.WIZARD_TITLE_COLORS);
            this.id = id;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment;
            switch (position) {
                // Position 3, the last of the four pages, is the guest page and takes no
                // arguments.
                case 3:
                    fragment = new WizardGuestFragment();
                    break;
                default:
                    fragment = new WizardPageFragment();
                    // The content travels as fragment arguments, which the framework keeps when it
                    // recreates the fragment.
                    Bundle bundle = new Bundle();
                    bundle.putString(WizardPageFragment.ARG_TITLE, titles[position]);
                    bundle.putString(WizardPageFragment.ARG_DESCRIPTION, descriptions[position]);
                    bundle.putInt(WizardPageFragment.ARG_SIGN, signs[position]);
                    bundle.putString(WizardPageFragment.ARG_TITLE_BACKGROUND_COLOR, backgroundColors[position]);
                    fragment.setArguments(bundle);
                    break;

            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        /**
         * For example, with an id of 5000, position 2 yields item id 5002.
         */
        @Override public long getItemId(int position) {
            // Give an ID different from position when position has been changed
            return (position + id);

        }
    }

    public static class WizardPageFragment extends Fragment {

        public static final String ARG_TITLE = "title";
        public static final String ARG_DESCRIPTION = "description";
        public static final String ARG_SIGN = "sign";
        public static final String ARG_TITLE_BACKGROUND_COLOR = "background_color";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_wizard, container, false);
            Bundle args = getArguments();
            TextView title = ((TextView) rootView.findViewById(R.id.title));
            title.setText(args.getString(ARG_TITLE));
            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
            // every WIZARD_TITLE_COLORS entry must be a colour string such as #RRGGBB.
            title.setBackgroundColor(Color.parseColor(args.getString(ARG_TITLE_BACKGROUND_COLOR)));
            ((TextView) rootView.findViewById(R.id.description)).setText(args.getString(ARG_DESCRIPTION));
            ((ImageView) rootView.findViewById(R.id.boarding_sign)).setImageDrawable(getResources().getDrawable(args.getInt(ARG_SIGN)));
            return rootView;

        }
    }

    public static class WizardGuestFragment extends Fragment {
        CheckBox mCheckBox;
        private Context context;
        private Button mLetsGo;
        /**
         * Mirrors the checkbox. It starts false, so the first press of the button shows the terms
         * dialog unless the box has been ticked.
         */
        private boolean mTnCAgreed = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The application context is used later for resources, the home intent and the
            // analytics event.
            context = getActivity().getApplicationContext();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_wizard_login, container, false);
            return rootView;
        }

        /**
         * Set all listeners to the view elements
         */
        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            mLetsGo = (Button) view.findViewById(R.id.login);
            mLetsGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                    int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(getActivity());
                    if (resultCode != ConnectionResult.SUCCESS) {
                        // An error the user cannot resolve does nothing, which leaves the user on
                        // this page.
                        if (googleApiAvailability.isUserResolvableError(resultCode)) {
                            // The error dialog starts its resolution screen with this request
                            // code, so the result comes back to the activity under 1000.
                            int requestCode = 1000;
                            Dialog dialog = googleApiAvailability.getErrorDialog(getActivity(), resultCode, requestCode);
                            dialog.show();
                        }
                    } else {
                        launchMainActivity();
                    }

                }
            });

            view.findViewById(R.id.tnc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchTermsPrivacyActivity(getString(R.string.TOC_URL), getString(R.string.TOC_TITLE));
                }
            });

            view.findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchTermsPrivacyActivity(getString(R.string.PRIVACY_URL), getString(R.string.PRIVACY_TITLE));
                }
            });

            mCheckBox = (CheckBox) view.findViewById(R.id.tnc_agreed);
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Runs for manual ticks and also for the programmatic tick made when the terms
                    // dialog closes.
                    mTnCAgreed = b;
                }
            });

            // add 10dp of extra left padding between the checkbox icon and its text
            final float scale = context.getResources().getDisplayMetrics().density;
            // The two branches differ only in rounding the extra 10dp. With a density of 2.75, the
            // older branch gives (int)(27.5 + 0.5) = 28 px and the newer one gives (int)27.5 = 27
            // px. The result is added to the existing left padding.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mCheckBox.setPadding((int) (10 * scale + 0.5f) + mCheckBox.getPaddingLeft(), mCheckBox.getPaddingTop(), mCheckBox.getPaddingRight(), mCheckBox.getPaddingBottom());
            } else {
                mCheckBox.setPadding((int) (10 * scale) + mCheckBox.getPaddingLeft(), mCheckBox.getPaddingTop(), mCheckBox.getPaddingRight(), mCheckBox.getPaddingBottom());
            }

        }

        private void launchMainActivity() {
            // every time check if user is agreed with T&C, if no - ask him to agree
            if (!mTnCAgreed) {
                // A new dialog is made on each press. Closing it ticks the box, which sets
                // mTnCAgreed, so the next press goes on to the home screen.
                TermsAndConditionsAlertDialog termsAndConditionsAlertDialog = new TermsAndConditionsAlertDialog();
                termsAndConditionsAlertDialog.setOnDismissListener(new TermsAndConditionsAlertDialog.OnDismissListener() {
                    @Override
                    public void onDialogDismiss() {
                        mCheckBox.setChecked(true);
                    }
                });
                termsAndConditionsAlertDialog.show(getFragmentManager(), "Temp");
            } else {
                // The wizard is recorded as done before the home screen starts. The activity is
                // then finished, so Back does not return to the wizard.
                AccountUtils.wizardDone(getActivity().getApplicationContext());
                Intent mainIntent = new Intent(context, HomeActivity.class);
                // SINGLE_TOP reuses an existing HomeActivity when one is already on top instead of
                // stacking a second copy.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mainIntent);
                getActivity().finish();

                GaUtils.sendEvent(context, "OnBoarding", "onboarding completed", "Onboarding Completed");

                //start job that will accept TOC and privacy policy at backend
                AcceptTAndCJob.start(getActivity().getApplicationContext());
            }
        }

        private void launchTermsPrivacyActivity(String url, String title) {
            final Intent intent = new Intent(getActivity(), WebViewActivity.class);
            // These literal keys are how the page url and title reach WebViewActivity.
            intent.putExtra("EXTRA_URL", url);
            intent.putExtra("EXTRA_TITLE", title);
            getActivity().startActivity(intent);
        }

    }

}
