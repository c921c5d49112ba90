/*
 * Builds the detail view of one spot as a vertical stack. The stack holds a divider, one list per
 * information section, the spot's comments with a spacer, a second divider, and a rating bar with
 * like, comment, map and extra-options buttons. Below that come the recent check-ins. The setters
 * and hideCommentLikeEdit only store fields; setCurrentSpot then runs init, which reads them, so
 * they must be called first. Button taps go to the SpotInformationEditSectionListener. A new
 * rating is posted to the server and the spot refetched so the rating bar can show the updated
 * value.
 */
package iwa.mobile.android.spotdigger.custom_controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.apis.SpotDiggerAsyncParam;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequest;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestListener;
import iwa.mobile.android.spotdigger.apis.SpotDiggerRequestResult;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;
import iwa.mobile.android.spotdigger.models.SpotDisplayInformationArrayAdapter;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;

public class SpotInformationLayout extends LinearLayout {
	/**
	 * Rating bar built by init; the refetch callback redraws it with the fetched spot's rating.
	 */
	SpotInformationRatingView ratingView;
	private Context context;
	/**
	 * Needed to send a rating: while it is null, a rating chosen in the dialog is dropped and no
	 * request is made.
	 */
	private Activity activity = null;
	private Spot currentSpot = null;
	/**
	 * Receives the like, comment, map, edit, report and delete taps; it must be set before any of
	 * those buttons is tapped.
	 */
	private SpotInformationEditSectionListener listener = null;
	private boolean isShowEditSection = true;
	private boolean isRatingEditable = true;
	/**
	 * Created on the thread that builds the view, and handed to the login dialog when a request
	 * reports that authentication is needed.
	 */
	private Handler mHandler = new Handler();
	int runner = 0;

	/**
	 * Passed to the SpotInformationRatingView constructor in init, so it only has an effect when
	 * set before setCurrentSpot.
	 */
	public boolean shouldHideCommentLikeEdit = false;

	public SpotInformationLayout(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		this.context = context;
	}

	public SpotInformationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		this.context = context;
	}

	public void setCurrentActivity(Activity activity) {
		this.activity = activity;
	}

	public void setEditSpotListener(SpotInformationEditSectionListener listener) {
		this.listener = listener;
	}

	public void setCurrentSpot(Spot currentSpot) {
		this.currentSpot = currentSpot;
		// init only appends children and never removes earlier ones. A null spot adds nothing.
		init(); // Init Layout when we have a spot
	}

	public void setIsShowEditSection(boolean visible) {
		this.isShowEditSection = visible;
	}

	public void setIsRatingEditable(boolean isEditable) {
		this.isRatingEditable = isEditable;
	}

	private View createLessWideDivider() {
		View bord = new View(this.context);
		Resources r = this.getResources();
		float pxh = getDPFromPixel(1.5);
		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) pxh);

		float px = r.getDimension(R.dimen.lefttextmargin);
		int margin = (int) px;
		parm.setMargins(margin, 0, margin, 0);
		bord.setLayoutParams(parm);
		bord.setBackgroundColor(this.getResources().getColor(R.color.divider_gray));
		return bord;
	}

	private View createDivider() {
		View bord = new View(this.context);
		Resources r = this.getResources();
		// Height 1.5 dp converted to pixels, e.g. density 2.0 gives (int) 3.0 = 3 px; the side
		// margins come from the perusleftmargin dimension.
		float pxh = getDPFromPixel(1.5);
		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) pxh);

		float px = r.getDimension(R.dimen.perusleftmargin);
		int margin = (int) px;
		parm.setMargins(margin, 0, margin, 0);
		bord.setLayoutParams(parm);
		bord.setBackgroundColor(this.getResources().getColor(R.color.divider_gray));
		return bord;
	}

	private View createSpacer() {
		View bord = new View(this.context);
		// 7 dp of white space, e.g. 14 px at density 2.0; init adds it only after a non-empty
		// comment list.
		float pxh = getDPFromPixel(7);
		LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) pxh);
		parm.setMargins(0, 0, 0, 0);
		bord.setLayoutParams(parm);
		bord.setBackgroundColor(Color.WHITE);
		return bord;
	}

	private void init() {
		if (this.currentSpot != null) {

			this.addView(createDivider());

			// Each section becomes its own ListView appended in order; a null section list adds
			// nothing.
			ArrayList<SpotInformationSection> spotSections = this.currentSpot.getSpotInformationSections(this.context);
			if (spotSections != null) {
				for (SpotInformationSection section : spotSections) {
					this.generateItemFromSection(section);
				}
			}

			// Built here so its buttons can be wired, but added only after the comments, so the
			// comments appear above the rating bar.
			SpotInformationRatingView ratingView = new SpotInformationRatingView(context, shouldHideCommentLikeEdit);
			this.ratingView = ratingView;
			ratingView.setTitleColor(Color.BLACK);
			ratingView.setViewData(this.currentSpot.getRating(), true);

			// When ratings are editable, a touch opens the rating dialog; otherwise the listener
			// is cleared and touches do nothing.
			if (isRatingEditable == true) {
				ratingView.setRatingEventListener(new RatingViewEventListener() {
					@Override
					public void onRatingTouch() {
						SpotRatingDialogEventListener listener = new SpotRatingDialogEventListener() {
							@Override
							public void onSpotDidRate(double rating) {
								if (activity != null) {

									// Send the rating, then reload the spot to get the latest information
									LoadingDialog progressDialog = SpotDiggerApplication.getLoadingDialog(activity);
									// Not cancelable, so the user cannot dismiss the progress
									// dialog while the rating request runs.
									progressDialog.setMessage(getResources().getString(R.string.progress_wait_string));
									progressDialog.setCancelable(false);

									SpotDiggerRequestListener requestListener = new SpotDiggerRequestListener() {
										private Spot fetchedSpot = null;

										@Override
										public void onRequestFinish(SpotDiggerRequestResult result) {
											// Covers a refetch that found no spot; the view then
											// keeps its previous spot and rating.
											if (fetchedSpot != null) {
												// Replacing currentSpot means later taps on the
												// rating or the extra options dialog use the
												// refetched spot.
												currentSpot = fetchedSpot;
												ratingView.setViewData(currentSpot.getRating(), true);
											}
										}

										@Override
										public void doInBackground(SpotDiggerRequestResult result) {
											SpotDiggerRequest request = new SpotDiggerRequest(getContext());
											// The fetched spot replaces currentSpot on the UI
											// thread, so the rating drawn afterwards comes from it.
											fetchedSpot = request.getSpotByID(currentSpot.getSpotID());
										}

										@Override
										public void onAuthenticationNeeded(Activity activity) {
											SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, null);
										}

										@Override
										public void onConnectionTimeout(Activity activity) {
											Toast.makeText(activity, activity.getString(R.string.connection_timeout_warning), Toast.LENGTH_LONG).show();
										}

										@Override
										public void onNoInternetOrLocation(Activity activity) {
											// Do Nothing here.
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

									// Bundles the activity, the result listener above and the
									// progress dialog, so the rating request reports its outcome
									// to that listener.
									SpotDiggerAsyncParam asyncParam = new SpotDiggerAsyncParam(activity, requestListener, progressDialog);
									SpotDiggerRequest ratingRequest = new SpotDiggerRequest(getContext());
									ratingRequest.setSpotDiggerAsyncParam(asyncParam);
									ratingRequest.rateSpotFromSpotID(currentSpot.getSpotID(), rating);
								}
							}
						};

						SpotDiggerApplication.showSpotRatingDialog(context, currentSpot, listener);
					}
				});

			} else {
				ratingView.setRatingEventListener(null);
			}

			// The like button comes from the rating view's layout. A favourite spot gets the
			// highlighted background (a separate one for snow spots) and the white like icon.
			// Other spots keep the layout's default look.
			final ImageButton likebutton = (ImageButton) ratingView.findViewById(R.id.newLikeButton);
			if (this.currentSpot.isFavorite()) {
				if (this.currentSpot.getSportCategory() == SportCategory.SPOT_SNOW) {
					likebutton.setBackgroundResource(R.drawable.extra_snow_button_background);
				} else {
					likebutton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.extra_button_background));
				}
				likebutton.setImageResource(R.drawable.like_comment_icons_white_like);
			}

			likebutton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onLikePressed();
				}
			});

			ImageButton commentButton = (ImageButton) ratingView.findViewById(R.id.sendCommentButton);
			commentButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onCommentPressed();
				}
			});

			ImageButton mapButton = (ImageButton) ratingView.findViewById(R.id.newMapButton);
			mapButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onMapPressed();
				}
			});

			// Do the comments here.
			if (this.currentSpot.getComments() != null && this.currentSpot.getComments().size() > 0) {
				// populateCommentView adds the comment rows directly to this layout, so they land
				// after the section lists.
				SpotDiggerApplication.populateCommentView(this.context, this.currentSpot, this);
				this.addView(this.createSpacer());

			}

			Button showExtra = (Button) ratingView.findViewById(R.id.extra_options_show);
			showExtra.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showExtraDialog(v);

				}

			});

			// Second divider, placed between the comments and the rating bar.
			this.addView(createDivider());
			this.addView(ratingView);

			// Any failure while reading check-ins, such as a missing "recent_checkins" key or
			// field, is caught and printed. Views already added stay in place, and the rest of the
			// layout is unaffected.
			try {
				JSONArray recents = this.currentSpot.JSON.getJSONArray("recent_checkins");

				this.currentSpot.getTopCheckIns();

				// The header is shown only when there is at least one check-in.
				if (recents.length() > 0) {

					View header = inflate(this.context, R.layout.checkins_header, null);

					TextView tv = (TextView) header.findViewById(R.id.textView1);
					tv.setTypeface(SpotDiggerApplication.FuturaTypeFace);

					this.addView(header);

					for (int n = 0; n < recents.length(); n++) {

						View v = inflate(this.context, R.layout.checkinitem, null);
						TextView nameTV = (TextView) v.findViewById(R.id.nameText);

						// Picasso loads the picture asynchronously into this view, after every
						// "http:" in the URL is rewritten to "https:".
						ImageView iv = (ImageView) v.findViewById(R.id.imageView1);

						// set image
						Picasso.with(this.getContext()).load(recents.getJSONObject(n).getString("facebook_picture_url").replace("http:", "https:")).into(iv);
						String user_name = recents.getJSONObject(n).getString("user_name");
						String picture_url = recents.getJSONObject(n).getString("facebook_picture_url");
						String created_time = recents.getJSONObject(n).getString("created_at");

						nameTV.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);

						nameTV.setText(user_name);
						this.addView(v);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Offers only the actions the spot allows. "Report Spot" is always present, and "Edit Spot"
	 * and "Delete Spot" are added only when isEditable and isDeletable return true.
	 */
	private void showExtraDialog(View v) {

		Vector<CharSequence> options = new Vector<CharSequence>();

		if (this.currentSpot.isEditable())
			options.add("Edit Spot");

		options.add("Report Spot");
		if (this.currentSpot.isDeletable())
			options.add("Delete Spot");

		// setItems takes an array, so the Vector is copied element by element in the same order.
		CharSequence[] items = new CharSequence[options.size()];
		for (int n = 0; n < items.length; n++) {
			items[n] = options.elementAt(n);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The tapped index is mapped back by checking isEditable again. Editable spots
				// give 0 = edit, 1 = report, 2 = delete. Otherwise 0 = report and any other index
				// = delete, e.g. a deletable, non-editable spot shows [Report, Delete] and index 1
				// calls onDeleteSpotPressed.
				if (currentSpot.isEditable()) {

					if (item == 0) {
						listener.onEditSpotPressed();
					}
					if (item == 1) {
						listener.onReportSpotPressed();
					}

					if (item == 2) {
						listener.onDeleteSpotPressed();
					}
				} else if (item == 0) {
					listener.onReportSpotPressed();
				} else {
					listener.onDeleteSpotPressed();
				}
			}

		});

		AlertDialog dialog = builder.create();

		// The title feature must be requested before the dialog is shown.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

		int[] xy = new int[2];
		v.getLocationInWindow(xy);

		// Anchors the dialog at a fixed 50 px by 100 px offset from the window's top-left corner,
		// whichever button was tapped.
		wmlp.gravity = Gravity.TOP | Gravity.LEFT;
		wmlp.x = 50; // X position
		wmlp.y = 100; // Y position
		dialog.show();

	}

	/**
	 * Turns one section into a ListView backed by SpotDisplayInformationArrayAdapter. Sections
	 * with null or empty rows add no view.
	 */
	private void generateItemFromSection(SpotInformationSection section) {

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (section.getSectionTitle() != null && section.getSectionTitle().equals(""))
			;

		ArrayList<SpotInformationRow> allRows = section.getSectionRows();
		if (allRows != null && allRows.size() > 0) {
			SpotDisplayInformationArrayAdapter adapter = new SpotDisplayInformationArrayAdapter(this.context, allRows);

			// old_count is never changed from 0, so for any non-empty adapter every draw calls
			// setListViewHeightBasedOnChildren before drawing.
			ListView infoListView = new ListView(this.context) {
				private int old_count = 0;

				@Override
				protected void onDraw(Canvas canvas) {
					if (getCount() != old_count) {
						SpotDiggerApplication.setListViewHeightBasedOnChildren(this);
					}

					super.onDraw(canvas);
				}

			};

			infoListView.setDivider(getResources().getDrawable(R.drawable.info_divider));
			int dividerHeight = getDPFromPixel(1.5);
			infoListView.setDividerHeight(dividerHeight);
			// A transparent selector and cache hint keep rows from being highlighted when touched.
			ColorDrawable selectorColor = new ColorDrawable(Color.TRANSPARENT);
			infoListView.setSelector(selectorColor);
			infoListView.setCacheColorHint(Color.TRANSPARENT);

			infoListView.setLayoutParams(param);
			infoListView.setAdapter(adapter);
			infoListView.setVerticalFadingEdgeEnabled(false);
			infoListView.setHorizontalFadingEdgeEnabled(false);

			this.addView(infoListView);
		}
	}

	private void showEditSpotSection() {
		if (this.isShowEditSection && (this.currentSpot.isEditable() || this.currentSpot.isDeletable())) {
			SpotInformationEditButtonSection editSection = new SpotInformationEditButtonSection(this.context);
			editSection.setListener(this.listener);
			editSection.setAccessibility(this.currentSpot.isEditable(), this.currentSpot.isDeletable());
			this.addView(editSection);
		}
	}

	/**
	 * Multiplies by screen density and truncates toward zero, e.g. 7 at density 1.5 gives (int)
	 * 10.5 = 10 px.
	 */
	private int getDPFromPixel(double e) {
		float d = this.context.getResources().getDisplayMetrics().density;

		int dp = (int) ((e) * d);

		return dp;
	}

	/**
	 * Only stores the flag; it takes effect if called before setCurrentSpot, since init reads it.
	 */
	public void hideCommentLikeEdit() {
		shouldHideCommentLikeEdit = true;

	}

}
