/*
 * Shows a screen where the user reports the current spot: it inflates the layout, applies the bold
 * typeface, draws the spot's summary cell and sends a non-empty reason to the backend.
 * setCurrentSpot and setOnBackListener must be called before the view is created, because
 * initializeButtons and showSpotInformationCell read currentSpot and bind whatever back listener
 * is stored at that moment. When the request returns status 200, the reason field is cleared and
 * the back button is clicked in code, so leaving the screen is left to the back listener. Other
 * outcomes go through the request listener's callbacks, which show toasts or a login dialog.
 */
package iwa.mobile.android.spotdigger.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;
import iwa.mobile.android.spotdigger.custom_controls.LoadingDialog;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;

public class ReportSpotFragment extends Fragment{
    private View parentView;
    /**
     * Created with the fragment and handed to the login dialog when the backend asks for
     * authentication.
     */
    private Handler mHandler = new Handler();
    private Spot currentSpot;
    /**
     * Read only in initializeButtons, so setting a new listener after onCreateView does not rebind
     * an existing back button.
     */
    private android.view.View.OnClickListener onBackListener = null;
    /**
     * Kept as a field so the success callback can trigger the same back navigation with
     * performClick.
     */
    private ImageButton backBtn;


    public void	setCurrentSpot(Spot spot) {
        this.currentSpot = spot;
    }

    public void setOnBackListener(android.view.View.OnClickListener listener) {
        this.onBackListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.parentView = inflater.inflate(R.layout.reportspotfragment, container, false);

        // hide keyboard when touch view
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpotDiggerApplication.hideKeyboard(getActivity());
            }
        });

        // set header title
        TextView headerTitle = (TextView)parentView.findViewById(R.id.headerTitle);
        headerTitle.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

        // set report label
        TextView reportLabel = (TextView)parentView.findViewById(R.id.lblReportLabel);
        reportLabel.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

        // add listener for buttons
        initializeButtons();

        // set font for the report reason text field
        EditText reasonTxt = (EditText)parentView.findViewById(R.id.txtReportReason);
        reasonTxt.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

        // show spot information in the top of the controller
        showSpotInformationCell();

        return parentView;
    }


    private void initializeButtons(){
        backBtn = (ImageButton)parentView.findViewById(R.id.btnBack);
        // If no back listener was set, null is bound, and both taps and the programmatic click
        // after a successful report do nothing.
        backBtn.setOnClickListener(onBackListener);

        Button sendReportBtn = (Button)parentView.findViewById(R.id.btnSendReportSpot);
        sendReportBtn.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

        // update buttons depending on the spot sport category's type
        if (this.currentSpot.getSportCategory() == SportCategory.SPOT_SNOW) {
            sendReportBtn.setBackgroundResource(R.drawable.extra_snow_button_background);
        }else {
            sendReportBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.extra_button_background));
        }

        sendReportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doReportSpot();
            }
        });
    }


    /**
     * Show Spot information in the top of the controller
     */
    public void showSpotInformationCell() {
        LinearLayout spotInformation = (LinearLayout)parentView.findViewById(R.id.spotInformationCell);
        // Fills the shared spot cell layout through the application helper, then the next line
        // replaces its background with the green gradient.
        SpotDiggerApplication.showSpotInformationCellData(spotInformation, this.currentSpot, SpotDiggerApplication.FuturaBoldTypeFace, SpotDiggerApplication.FuturaBoldTypeFace, SpotDiggerApplication.FuturaBoldTypeFace, -1, true, getActivity().getBaseContext());
        spotInformation.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_gradient_bg));

        // hide arrow image view in spot information cell
        ImageView arrowImageView = (ImageView)parentView.findViewById(R.id.arrowImageView);
        arrowImageView.setVisibility(View.GONE);
    }


    /**
     * Send report to backend about current spot
     */
    private void doReportSpot(){
        // Final so the anonymous request listener can clear the field after a successful send.
        final EditText reasonTxt = (EditText)parentView.findViewById(R.id.txtReportReason);
        // Trimming makes a whitespace-only reason such as "   " count as empty, so it shows the
        // toast and sends nothing.
        String reason = reasonTxt.getText().toString().trim();
        if (reason.equals("")){
            SpotDiggerApplication.showErrorToast(getActivity(), "Reason must not be empty", 3000);
            return;
        }

        // Initialize loading dialog
        LoadingDialog progressDialog = SpotDiggerApplication.getLoadingDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.progress_wait_string));
        // The dialog is not cancelable and is passed to the request through the async param below.
        progressDialog.setCancelable(false);

        SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener() {
            @Override
            public void onRequestFinish(SpotDiggerRequestResult result) {
                // Only status 200 counts as success; any other status, even 201, shows the failure
                // toast and keeps the typed reason.
                if (result.GetStatus() == 200) { // success
                    // if report success, clear text and move back to prev.
                    reasonTxt.setText("");
                    // Goes back through the same listener as a user tap on the back button.
                    backBtn.performClick();
                }else{ // failed
                    SpotDiggerApplication.showErrorToast(getActivity(), "Spot Reporting Failed", 3000);
                }
            }
            @Override
            public void doInBackground(SpotDiggerRequestResult result) {

            }

            @Override
            public void onAuthenticationNeeded(Activity activity) {
                // Should Login as Facebook
                SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, null);
            }

            @Override
            public void onConnectionTimeout(Activity activity) {
                Toast.makeText(activity, activity.getString(R.string.connection_timeout_warning), Toast.LENGTH_LONG).show();

            }

            // No feedback is given in this case.
            @Override
            public void onNoInternetOrLocation(Activity activity) {
            }

            @Override
            public void onClientUpdateNeeded(Activity activity) {
                SpotDiggerApplication.showErrorToast(activity, activity.getString(R.string.client_version_error_message), 5000);
            }

            @Override
            public void onBackendErrorCode500(Activity activity) {
                Toast.makeText(activity, activity.getString(R.string.network_error_500), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onClientErrorCode422(Activity activity) {
                Toast.makeText(activity, activity.getString(R.string.client_error_422), Toast.LENGTH_LONG).show();
            }
        };

        // Initialize AsyncParam
        SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(getActivity(), requestListener, progressDialog);
        final SpotDiggerRequest reportRequest = new SpotDiggerRequest(getActivity());
        reportRequest.setSpotDiggerAsyncParam(asyncParam);

        // Sends the trimmed reason with the current spot's ID; the result arrives in
        // requestListener.
        reportRequest.reportSpotWithID(this.currentSpot.getSpotID(), reason);
    }
}
