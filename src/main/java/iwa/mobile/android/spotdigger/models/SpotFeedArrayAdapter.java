/*
 * Turns a list of SpotFeedData items into feed rows for a list, and carries out the likes and
 * comments users make from those rows. getView builds a fresh row for each item from its fields
 * and dataJSON: texts, star rating and Picasso images. It wires taps either to the host's
 * ReloadListener or to likeThis and showCommentLikesDetailsDialog. Liking and commenting both
 * first check the Facebook session, show a login dialog when it is invalid, and call themselves
 * again once login succeeds. The network calls go through HelperFunctions and report back through
 * likeCallback. After a like or a comment succeeds, notifyReloadListener hands the row's position
 * to the host so it can refresh that item.
 */
package iwa.mobile.android.spotdigger.models;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import iwa.mobile.android.spotdigger.Functions.HelperFunctions;
import iwa.mobile.android.spotdigger.R;
import iwa.mobile.android.spotdigger.SpotDiggerApplication;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialogEventListener;
import iwa.mobile.android.spotdigger.facebook.FBData;
import iwa.mobile.android.spotdigger.facebook.FBUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes layout resource 0 to ArrayAdapter, so the base class never inflates rows itself; every
 * row comes from the overridden getView.
 */
public class SpotFeedArrayAdapter extends ArrayAdapter<SpotFeedData> {
	private final Context context;
	private final Drawable avatar;
	/**
	 * Kept as given to the constructor; getView indexes it directly by position, so it must hold
	 * at least as many items as the adapter reports.
	 */
	private final ArrayList<SpotFeedData> values;
	/**
	 * A Handler created without a looper argument binds to the thread that builds the adapter; it
	 * is handed to the Facebook login dialog.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Host activity for the Facebook login dialog shown before a like or comment.
	 */
	Activity activity;
	public SpotFeedArrayAdapter(Context context, Activity activity, ArrayList<SpotFeedData> values) {
		super(context,  0, values);
		this.context = context;
		this.values = values;
		this.activity = activity;
		this.avatar = context.getResources().getDrawable(R.drawable.avatar);
	}

	/**
	 * Must be called before rows are tapped: the click handlers in getView call reloadListener
	 * directly with no null check, unlike notifyReloadListener.
	 */
	public void setReloadListener(ReloadListener listener)
	{
		this.reloadListener = listener;
	}
	public void clearAllData()
	{
		
	}
	
	/**
	 * Stays null until setReloadListener is called.
	 */
	ReloadListener reloadListener = null;
	/**
	 * Implemented by the host; it is told about taps on a row (item, spot, photo, location icon)
	 * and asked to reload a position after a like or comment succeeds.
	 */
	public interface ReloadListener
	{
		public void reload(int position);
		public void openItem(SpotFeedData data);
		public void openSpot(SpotFeedData data);
		public void openPhoto(SpotFeedData data);
		public void showSpotLocation(SpotFeedData data);
		
	}

	
	/**
	 * The only guarded use of reloadListener; with no listener set, a successful like or comment
	 * just leaves the row as it is.
	 */
	void notifyReloadListener(int position)
	{
		if (reloadListener != null)
				reloadListener.reload(position);
	
			
	}
	/**
	 * Truncates rather than rounds, e.g. 2 dp at density 1.5 gives 3 px and 16 dp at density 2.0
	 * gives 32 px.
	 */
	private int getPixelFromDP(int dp)
	{
		// get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
		// convert the dp to pixels, based on density scale
		int pixels = (int) (dp * scale);
		return pixels;
	}
	
	/**
	 * Fills starHolder with five stars for ratings from 0 to 5, truncating the fraction: 3.7 gives
	 * 3 lit and 2 unlit. A rating above 5 makes whitestars negative, so e.g. 6.0 draws six lit
	 * stars and no unlit ones.
	 */
	public void setStars(double stars, LinearLayout starHolder)
	{
		// Cleared first so that calling this again on the same holder replaces the stars instead
		// of adding to them.
		starHolder.removeAllViews();
		int litStars = (int)stars;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Computed from the truncated count, so lit plus unlit is always 5 when the rating lies
		// between 0 and 5.
		int whitestars = 5 - litStars;
		final int starSize = getPixelFromDP(16);
		final int starMargin = getPixelFromDP(2);
		for (int n = 0; n < litStars; n++)
		{
			View starview = inflater.inflate(R.layout.star_lit, null);
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(starSize, starSize);
            // Lit stars are spaced on their left side and unlit stars (below) on their right, so
            // the two runs meet with no margin between them.
            parms.leftMargin = starMargin;
            starview.setLayoutParams(parms);
			starHolder.addView(starview);
		}	
		for (int n = 0; n < whitestars; n++)
		{
			View starview = inflater.inflate(R.layout.star_unlit, null);
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(starSize, starSize);
            parms.rightMargin = starMargin;
            starview.setLayoutParams(parms);
			starHolder.addView(starview);
		}
	}
	
	/**
	 * Ignores convertView and builds a new row on every call, so nothing from a recycled row can
	 * carry over. Only the targets "spot", "photo" and "checkin" get a built row, and target is
	 * compared without regard to case.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		
		// Final so the click listeners and callbacks created below can capture the item for this
		// position.
		final SpotFeedData currentData = values.get(position);
		

		String target = currentData.getTarget();
		View ret = null;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// An item without a target is drawn empty, as a check-in is.
		if (target == null || target.equalsIgnoreCase("checkin"))
		{
			// A plain View with no children; all listener wiring sits in the else block, so these
			// rows react to nothing.
			ret = new View(context);
		}
		else
		{
		
		// Shared by several views of the row; it calls reloadListener.openItem.
		OnClickListener spotOpen = new OnClickListener()
		{
			public void onClick(View v) {
				reloadListener.openItem(currentData);
			}			
		};
				
		
		
		
		
		// Spot rows use feednewspotitem, the same layout as photo rows, so the view ids looked up
		// below are common to both.
		if (target.equalsIgnoreCase("spot"))
		{
			ret = inflater.inflate(R.layout.feednewspotitem, parent, false);
			
			// custom star rating
			try {
				// getDouble throws if "rating" is missing or not numeric; the catch then empties
				// the star holder so no stale stars remain.
				double rating = currentData.dataJSON.getDouble("rating");
				setStars(rating, (LinearLayout)ret.findViewById(R.id.starsholder));
			} catch (JSONException e) {
				((LinearLayout)ret.findViewById(R.id.starsholder)).removeAllViews();
				e.printStackTrace();
			}

			
			ImageView userPhoto =  (ImageView) ret.findViewById(R.id.facebook_portrait);
			// Portrait loads asynchronously; the row is returned before the image arrives.
			Picasso.with(context).load(currentData.getUserPictureFullUrl()).into(userPhoto);
			ImageView spotPhoto =  (ImageView) ret.findViewById(R.id.spot_image);
			
			
			// Final copy of ret so the Picasso callback can reach this row's progress bar.
			final View row = ret;
			// fit() sizes the image to the ImageView and centerInside() keeps its aspect ratio.
			// The progress bar is hidden only in onSuccess, so after a failed load it stays
			// visible.
			Picasso.with(context)
			  .load(currentData.getPhotoURL())
			  .fit()
			  .centerInside()
			  .into(spotPhoto, new Callback() {
				  
				  @Override
				  public void onError() {
				  }
				  @Override
				  public void onSuccess() {
					  row.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				  }
				});
			// Replaced further down, where every row gets a spot_image listener that chooses
			// between openItem and openPhoto.
			spotPhoto.setOnClickListener(spotOpen);
			TextView userName = (TextView) ret.findViewById(R.id.user_name);
			userName.setOnClickListener(spotOpen);
			userName.setText(currentData.getUserName());
			userName.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			
			TextView actionText =  (TextView) ret.findViewById(R.id.action_text);
			String eventText = currentData.getEvent().toString().toUpperCase();
			actionText.setText(eventText);
			actionText.setOnClickListener(spotOpen);
			actionText.setTypeface(SpotDiggerApplication.FuturaTypeFace);
			
			TextView spotName =  (TextView) ret.findViewById(R.id.spot_name);
			spotName.setText(currentData.getSpotName());
			spotName.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			spotName.setOnClickListener(spotOpen);
			
			TextView spotLocation =  (TextView) ret.findViewById(R.id.spot_location);
			// Placeholder text put in before the view is handed to populateLocationName.
			spotLocation.setText("...");
			SpotDiggerApplication.populateLocationName(spotLocation, currentData.getLatitude(), currentData.getLongitude(),currentData.dataJSON);
			spotLocation.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			TextView distanceText =  (TextView) ret.findViewById(R.id.distance_text);
			// Appending "" makes a String of whatever getDistanceString returns before it goes to
			// setText.
			distanceText.setText(HelperFunctions.getDistanceString(currentData.getLatitude(), currentData.getLongitude())+"");
			distanceText.setTypeface(SpotDiggerApplication.FuturaTypeFace);
			TextView timeText =  (TextView) ret.findViewById(R.id.time_text);
			timeText.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			timeText.setText(currentData.getTimePastString());
			
			LinearLayout comments_likes_holder = (LinearLayout)ret.findViewById(R.id.comments_likes_holder);
			
			try {
				// Throws when dataJSON has no "comments" array; by then the likes row may already
				// have been added, so the row shows likes without comments.
				populateLikesComments(currentData, comments_likes_holder);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}	
		
		// Same layout and fields as the spot branch, except that the user portrait also opens the
		// item.
		if (target.equalsIgnoreCase("photo"))
		{
			ret = inflater.inflate(R.layout.feednewspotitem, parent, false);
			try {
				double rating = currentData.dataJSON.getDouble("rating");
				setStars(rating, (LinearLayout)ret.findViewById(R.id.starsholder));
			} catch (JSONException e) {
				((LinearLayout)ret.findViewById(R.id.starsholder)).removeAllViews();
				e.printStackTrace();
			}

			
			ImageView userPhoto =  (ImageView) ret.findViewById(R.id.facebook_portrait);
			userPhoto.setOnClickListener(spotOpen);
			Picasso.with(context).load(currentData.getUserPictureFullUrl()).into(userPhoto);
			ImageView spotPhoto =  (ImageView) ret.findViewById(R.id.spot_image);
			
			
			final View row = ret;
			Picasso.with(context)
			  .load(currentData.getPhotoURL())
			  .fit()
			  .centerInside()
			  .into(spotPhoto, new Callback() {
				  
				  @Override
				  public void onError() {
				  }
				  @Override
				  public void onSuccess() {
					  row.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				  }
				});
			TextView userName = (TextView) ret.findViewById(R.id.user_name);
			userName.setText(currentData.getUserName());
			userName.setOnClickListener(spotOpen);
			
			TextView actionText =  (TextView) ret.findViewById(R.id.action_text);
			actionText.setOnClickListener(spotOpen);
			String eventText = currentData.getEvent().toString().toUpperCase();
			actionText.setText(eventText);
			
			TextView spotName =  (TextView) ret.findViewById(R.id.spot_name);
			spotName.setOnClickListener(spotOpen);
			spotName.setText(currentData.getSpotName());
						
			TextView spotLocation =  (TextView) ret.findViewById(R.id.spot_location);
			spotLocation.setText("...");
			SpotDiggerApplication.populateLocationName(spotLocation, currentData.getLatitude(), currentData.getLongitude(),currentData.dataJSON);
			spotLocation.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			TextView distanceText =  (TextView) ret.findViewById(R.id.distance_text);
			distanceText.setText(HelperFunctions.getDistanceString(currentData.getLatitude(), currentData.getLongitude())+"");
			distanceText.setTypeface(SpotDiggerApplication.FuturaTypeFace);
			TextView timeText =  (TextView) ret.findViewById(R.id.time_text);
			timeText.setText(currentData.getTimePastString());
			timeText.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			
			
			LinearLayout comments_likes_holder = (LinearLayout)ret.findViewById(R.id.comments_likes_holder);
			
			try {
				populateLikesComments(currentData, comments_likes_holder);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (target.equalsIgnoreCase("checkin"))
		{
			ret = inflater.inflate(R.layout.feednewspotitem, parent, false);
			try {
				double rating = currentData.dataJSON.getDouble("rating");
				setStars(rating, (LinearLayout)ret.findViewById(R.id.starsholder));
			} catch (JSONException e) {
				((LinearLayout)ret.findViewById(R.id.starsholder)).removeAllViews();
				e.printStackTrace();
			}

			
			ImageView userPhoto =  (ImageView) ret.findViewById(R.id.facebook_portrait);
			Picasso.with(context).load(currentData.getUserPictureFullUrl()).into(userPhoto);
			ImageView spotPhoto =  (ImageView) ret.findViewById(R.id.spot_image);
			
		
			Log.d("TAGTAG","feed9 "+currentData.getPhotoURL());
			final View row = ret;
			Picasso.with(context)
			  .load(currentData.getPhotoURL())
			  .fit()
			  .centerInside()
			  .into(spotPhoto, new Callback() {
				  
				  @Override
				  public void onError() {
				  }
				  @Override
				  public void onSuccess() {
					  row.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				  }
				});
			TextView userName = (TextView) ret.findViewById(R.id.user_name);
			userName.setText(currentData.getUserName());
			userName.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			
			TextView actionText =  (TextView) ret.findViewById(R.id.action_text);
			String eventText = currentData.getEvent().toString().toUpperCase();
			actionText.setText(eventText);
			actionText.setTypeface(SpotDiggerApplication.FuturaTypeFace);
			
			TextView spotName =  (TextView) ret.findViewById(R.id.spot_name); 
			spotName.setOnClickListener(spotOpen);
			spotName.setText(currentData.getSpotName());
						
			TextView spotLocation =  (TextView) ret.findViewById(R.id.spot_location);
			spotLocation.setText("Loading");
			SpotDiggerApplication.populateLocationName(spotLocation, currentData.getLatitude(), currentData.getLongitude(),currentData.dataJSON);
			TextView distanceText =  (TextView) ret.findViewById(R.id.distance_text);
			distanceText.setText(HelperFunctions.getDistanceString(currentData.getLatitude(), currentData.getLongitude())+"");
			distanceText.setTypeface(SpotDiggerApplication.FuturaTypeFace);
			TextView timeText =  (TextView) ret.findViewById(R.id.time_text);
			timeText.setText(currentData.getTimePastString());
			timeText.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			
			LinearLayout comments_likes_holder = (LinearLayout)ret.findViewById(R.id.comments_likes_holder);
			
			try {
				populateLikesComments(currentData, comments_likes_holder);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Wired for every built row whatever its target; the tap asks the host to open the spot.
		View openspot = ret.findViewById(R.id.openspot);
		openspot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reloadListener.openSpot(currentData);
				
			}
		});
		
		// The callback passed here does nothing; a successful comment refreshes the row through
		// the send button handler inside the dialog, which calls notifyReloadListener itself.
		ImageButton commentButton = (ImageButton)ret.findViewById(R.id.ImageButton01);
		commentButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					showCommentLikesDetailsDialog(currentData, new likeCallback() {
						
						@Override
						public void success() {
							
						}
						
						@Override
						public void fail() {
							
						}
					},position);
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		});
		
		// Location pin icon; tapping it asks the host to show the spot on a map.
		ImageView icon = (ImageView)ret.findViewById(R.id.imageView1);
		ImageView spotPhoto =  (ImageView) ret.findViewById(R.id.spot_image);
		spotPhoto.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no photo to show (the spot's photos were all deleted) the tap opens the spot.
				if (currentData.getPhotoURL() == null)
					reloadListener.openItem(currentData);
				else
					reloadListener.openPhoto(currentData);
			}
		});
		
		// the spot photo is square: screen width minus side margins
		 DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		 ((TextView)ret.findViewById(R.id.spot_name)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		 ((TextView)ret.findViewById(R.id.user_name)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		 ((TextView)ret.findViewById(R.id.action_text)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
		 ((TextView)ret.findViewById(R.id.spot_location)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
		 ((TextView)ret.findViewById(R.id.time_text)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
		 // The typefaces set just above apply to every target and override those set in the
		 // branches, so spot_location and time_text end up in the regular face, not the bold one.
		 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
		     spotPhoto.getLayoutParams();
		 // Only the height changes; the width comes from the layout. On a screen 1080 px wide at
		 // density 3, 54 dp is 162 px, so the photo is 918 px tall.
		 params.height = metrics.widthPixels - getPixelFromDP(48+6);
		 spotPhoto.setLayoutParams(params);
		 

		// Final because the like callbacks and the posted Runnable change this button after
		// getView has returned.
		final ImageButton likeButton = (ImageButton)ret.findViewById(R.id.like_button);
		// Only snow spots switch the pin icon; other categories keep the one from the layout.
		if (currentData.getSpotCategory() == SportCategory.SPOT_SNOW)
		{
			icon.setImageResource(R.drawable.pinns_spotview_snow);
		}
		icon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reloadListener.showSpotLocation(currentData);
			}
		});
        try {
			// getBoolean throws when "is_favorite" is missing, and the catch then leaves the
			// button with its layout look and no click listener, so such items can't be liked from
			// the feed.
			if (currentData.dataJSON.getBoolean("is_favorite"))
			{				
				 // An already liked item gets the highlighted background and white icon and no
				 // click listener, so it can't be liked twice from this row.
				 if (currentData.getSpotCategory() == SportCategory.SPOT_SNOW)
				 {
					 likeButton.setBackgroundResource(R.drawable.extra_snow_button_background);
				 }
				 else			 
					 likeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.extra_button_background));
				 likeButton.setImageResource(R.drawable.like_comment_icons_white_like);
			}
			else
			{
				likeButton.setImageResource(R.drawable.like_icon);
				likeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.spot_button_background));
				// Only items not yet liked get this listener.
				likeButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {	
						likeThis(currentData,new likeCallback() {
						
						@Override
						public void success() {
							// The view work runs in a Runnable posted to likeButton, so it happens
							// on the UI thread whatever thread calls success.
							likeButton.post(new Runnable() {
								
								@Override
								public void run() {
									// Lets the host reload this position before the button's look
									// changes below.
									notifyReloadListener(position);
									 if (currentData.getSpotCategory() == SportCategory.SPOT_SNOW)
									 {
										 likeButton.setBackgroundResource(R.drawable.extra_snow_button_background);
									 }
									 else
									 {
										 likeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.extra_button_background));
									 }
									 likeButton.setImageResource(R.drawable.like_comment_icons_white_like);
									 // Dropping the listener keeps a second tap from sending
									 // another like.
									 likeButton.setOnClickListener(null);
									 try {
										// Writing the flag into dataJSON means the next getView
										// for this item draws it as liked even before any reload.
										currentData.dataJSON.put("is_favorite", true);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							
						}
						
						@Override
						public void fail() {
							// HelperFunctions calls back on its request thread.
							likeButton.post(new Runnable() {
								public void run() {
									// On failure the button keeps its unliked look and its
									// listener, so the user can tap again.
									likeButton.setVisibility(Button.VISIBLE);
								}
							});
						}
					});						
					}
				});	
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		}
		return ret;
	}
	

	

	/**
	 * Outcome callback shared by likes and comments; neither method carries any detail of the
	 * result.
	 */
	interface likeCallback
	{
		void success();
		void fail();
	}
	/**
	 * Sends a like for the item, chosen by its target. When the Facebook session is invalid it
	 * shows the login dialog first and calls itself again after login succeeds. If the user
	 * cancels, neither likeCallback method is ever called.
	 */
	protected void likeThis(final SpotFeedData currentData, final likeCallback likeCallback) {
		FBData fbData = FBUtility.initFacebookIfNecessary(context);
		if (!fbData.facebook.isSessionValid())
		{
			SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, new FacebookLoginDialogEventListener() {
				@Override
				public void onUserCancel() {
					
				}				
				@Override
				public void onFacebookLoginSucceed() {
					// The retry checks the session again, so the like goes out only when the new
					// session is valid.
					likeThis(currentData, likeCallback);					
				}
			});
		}
		else
		{
			// The request is started from a new thread, so likeThis returns at once and
			// likeCallback is called later from another thread; callers must post any view
			// changes.
			new Thread(new Runnable() {
			
				@Override
				public void run() {
				
				// Three separate checks on target, compared without regard to case; a target
				// matching none of them sends nothing and calls neither callback.
				if(currentData.getTarget().equalsIgnoreCase("photo"))
				{
					try {
						String spotId = currentData.getSpotID();
						// A photo like needs both the spot id and dataJSON's "photo_id"; if that
						// key is missing, the exception is only printed and no callback fires.
						String photoId = currentData.dataJSON.getString("photo_id");
						HelperFunctions.sendLikeForImage(spotId, photoId, context,new HelperFunctions.SendCommentCallback() {
							
							@Override
							public void Success() {
								likeCallback.success();
							}
							
							@Override
							public void Error(String error, int code) {
								likeCallback.fail();
							}
						});						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				if(currentData.getTarget().equalsIgnoreCase("spot"))
				{
                    try {
						String spotId = currentData.getSpotID();
						HelperFunctions.sendLikeForSpot(spotId, context,new HelperFunctions.SendCommentCallback() {
							
							@Override
							public void Success() {
								likeCallback.success();
							}
							
							@Override
							public void Error(String error, int code) {
								likeCallback.fail();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if(currentData.getTarget().equalsIgnoreCase("checkin"))
				{
                    try {
						// A check-in like is keyed by dataJSON's "checkin_id" alone, with no spot
						// id.
						String id = currentData.dataJSON.getString("checkin_id");
						HelperFunctions.sendLikeForCheckin(id, context,new HelperFunctions.SendCommentCallback() {
						
						@Override
						public void Success() {
							likeCallback.success();
						}
						
						@Override
						public void Error(String error, int code) {
							likeCallback.fail();
						}
					});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
		}).start();

		}
	}

	
	/**
	 * Adds a likes summary row and up to five comment rows to the holder. A missing "likes" array
	 * is ignored silently; a missing "comments" array is thrown to the caller.
	 */
	private void populateLikesComments(SpotFeedData currentData,
			LinearLayout comments_likes_holder) throws JSONException {
		
		
		try {
			// Everything in this block, the JSON lookup and the inflation, is covered by the empty
			// catch below, so any failure just leaves out the likes row.
			JSONArray likeArray = currentData.dataJSON.getJSONArray("likes");
			// For example, 3 likes gives "3 Likes"; an empty array gives "" and is turned into "No
			// likes yet!" below.
			String likeString = likeArray.length() > 0 ? likeArray.length()+" Likes" : "";
			View likes = View.inflate(context, R.layout.likes_row, null);								
			if (likeString.length() == 0)
				likeString = "No likes yet!";
			((TextView)likes.findViewById(R.id.likestext)).setText(likeString+"");
			((TextView)likes.findViewById(R.id.likestext)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
			comments_likes_holder.addView(likes);
		} catch (Exception e) {
			
		}

		
		// org.json's getJSONArray throws JSONException instead of returning null when the key is
		// missing or is not an array.
		JSONArray comments	= currentData.dataJSON.getJSONArray("comments");
		
		

		
		
		if (comments != null)
		{ 
			
			// newest five comments, latest first
			for (int i = 0; i < comments.length() && i < 5; i++)
			{
				// Counts back from the end: with 7 comments, i from 0 to 4 reads indexes 6, 5, 4,
				// 3 and 2.
				int n = comments.length()-1 - i;
				View commentRow = View.inflate(context, R.layout.comment_item_layout, null);
				TextView tv = (TextView)commentRow.findViewById(R.id.textView1);
				tv.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
				JSONObject comment = comments.getJSONObject(n);
				try {
					// Name and text are HTML-encoded before they go into the font markup, so tags
					// typed by users show as plain text. A comment missing either field keeps the
					// row's layout text.
					tv.setText(Html.fromHtml("<font color='#41b8a5'>"+TextUtils.htmlEncode(comment.getJSONObject("user").getString("name"))+"</font> <font color='#1f1f1f'>"+TextUtils.htmlEncode(comment.getString("text"))+"</font>"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				comments_likes_holder.addView(commentRow);
			}
			
			
		}		
		
	}
	/**
	 * Set each time a dialog is built; the send handler reads the comment text from it.
	 */
	TextView commentInput;
	/**
	 * Holds the most recently built dialog, which the comment callbacks dismiss.
	 */
	Dialog commDialog;
	/**
	 * Opens a two-page dialog: comments with an input field, and likes. When the Facebook session
	 * is invalid it shows the login dialog instead and calls itself again after login. A missing
	 * "comments" array throws before anything is shown.
	 */
	private void showCommentLikesDetailsDialog(final SpotFeedData currentData, final likeCallback likeCallback, final int position) throws JSONException {
		
		FBData fbData = FBUtility.initFacebookIfNecessary(context);
		if (!fbData.facebook.isSessionValid())
		{
			SpotDiggerApplication.showFacebookLoginDialog(activity, mHandler, new FacebookLoginDialogEventListener() {
				@Override
				public void onUserCancel() {
					
				}				
				@Override
				public void onFacebookLoginSucceed() {
					try {
						showCommentLikesDetailsDialog(currentData, likeCallback, position);
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}
			});
		}
		else
		{
		// A new Dialog is built on every call; the views are not kept between openings.
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);

		dialog.setContentView(R.layout.photopopupviewflipper);
		commDialog = dialog;
		// The flipper's first child is the comments page and its second the likes page; showNext
		// and showPrevious rely on that order.
		final ViewFlipper flipper = (ViewFlipper)dialog.findViewById(R.id.flipper);	
		
		final View commentView = View.inflate(context, R.layout.commentpopup, null);
		TextView commentLikeHeader =  (TextView)commentView.findViewById(R.id.textLikes);
		TextView commentField = (TextView)commentView.findViewById(R.id.editText1);
		commentField.setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		
		

		// Falls back to an empty array, so a missing "likes" key gives "No Likes" and an empty
		// likes page instead of an error.
		JSONArray likes	= new JSONArray();
		try {
			likes	= currentData.dataJSON.getJSONArray("likes");
		} catch (Exception e) {			
			likes	= new JSONArray();
			e.printStackTrace();
		}
		// Unlike likes above, a missing "comments" array is not caught here and ends the method
		// before the dialog is shown.
		JSONArray comments	= currentData.dataJSON.getJSONArray("comments");
		
		((TextView)commentView.findViewById(R.id.title)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		commentLikeHeader.setTypeface(SpotDiggerApplication.FuturaTypeFace);
		final View likesView =  View.inflate(context, R.layout.likepopup, null);
		((TextView)likesView.findViewById(R.id.backtocomments)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
		flipper.addView(commentView);
		flipper.addView(likesView);
		// The dialog opens on the comments page.
		flipper.setDisplayedChild(0);
		
		((View)likesView.findViewById(R.id.backtocomments)).setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
			// Goes back from the likes page to the comments page.
			flipper.showPrevious();
				
			}
		});
		
		
		
		try {
			((TextView)likesView.findViewById(R.id.likestext)).setText(likes.length()+" Likes");
			((TextView)likesView.findViewById(R.id.likestext)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		LinearLayout likesholder = (LinearLayout)likesView.findViewById(R.id.likesholder);
		try {
			
			likesholder.removeAllViews();
			// Header examples: 0 likes gives "No Likes", 1 gives "<name> likes this", and 4 give
			// "<name> and 3 others like this", where the name is always that of the first like in
			// the array.
			if (likes.length() == 0)
			{
				commentLikeHeader.setText("No Likes");
				commentLikeHeader.setTextColor(0xff0f0f0f);
			}
			else
			if (likes.length() == 1)
			{
				String name =  likes.getJSONObject(0).getJSONObject("user").getString("name");
				commentLikeHeader.setText(Html.fromHtml("<font color='#2e8a7b'>"+TextUtils.htmlEncode(name)+"</font> <font color='#0f0f0f'> "+"likes this"+"</font>"));
			}
			else
			if (likes.length() > 1)
			{
				String name =  likes.getJSONObject(0).getJSONObject("user").getString("name");
				commentLikeHeader.setText(Html.fromHtml("<font color='#2e8a7b'>"+TextUtils.htmlEncode(name)+"</font> <font color='#0f0f0f'> "+"and "+(likes.length()-1)+" others like this</font>"));
			}
			// One row per like, in array order. A like missing its user, name, created_at or
			// picture stops the loop, so later likes are left out.
			for (int n = 0; n < likes.length(); n++)
			{
				JSONObject like = likes.getJSONObject(n);
				
				
				
				
				View likeRow = View.inflate(context, R.layout.likes_photo_item, null);
				TextView tv = (TextView)likeRow.findViewById(R.id.likerName);
				tv.setTypeface(SpotDiggerApplication.FuturaTypeFace);
				tv.setText(like.getJSONObject("user").getString("name"));
				TextView time = (TextView)likeRow.findViewById(R.id.timeStampText);
				time.setTypeface(SpotDiggerApplication.FuturaTypeFace);
				// Converted by SpotDiggerApplication.getHumanTimeStamp from the raw "created_at"
				// string.
				time.setText(SpotDiggerApplication.getHumanTimeStamp(like.getString("created_at")));
				ImageView face =  (ImageView) likeRow.findViewById(R.id.photoAvatar);
				String url = like.getJSONObject("user").getString("facebook_picture");
				url = url.replaceFirst("^http://", "https://");
				Picasso.with(context).load(url).into(face, new Callback() {
					@Override
					public void onSuccess() {
					}					
					@Override
					public void onError() {					
					}
				});
				likesholder.addView(likeRow);
			}			
		} catch (JSONException e) {
			Log.d("CTAG","JSONException "+e.toString());
			e.printStackTrace();
		}
        
		

		
		
		
		commentView.findViewById(R.id.textLikes).setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				flipper.showNext();
				
			}
		});
		
		// With textLikes and its arrow and hand icons hidden, the comments page has no visible
		// link to the likes page, even though that page is filled in above.
		commentView.findViewById(R.id.textLikes).setVisibility(View.GONE);
		commentView.findViewById(R.id.rightarrowicon).setVisibility(View.GONE);
		commentView.findViewById(R.id.likeIconHand).setVisibility(View.GONE);
		((TextView)commentView.findViewById(R.id.title)).setText("Comments");
		commentView.findViewById(R.id.View2).setVisibility(View.GONE);

		LinearLayout commentsHolder = (LinearLayout)commentView.findViewById(R.id.commensholder);
		
		
		// Looked up through the dialog after the flipper holds commentView, so this finds the same
		// editText1 as commentField.
		commentInput = (TextView)dialog.findViewById(R.id.editText1);
		try {
			// Shows every comment, not just five as in the feed row, newest first: with 3 comments
			// it reads indexes 2, 1 and 0.
			for (int i = 0; i < comments.length(); i++)
			{
				int n = comments.length()  -i - 1;
				JSONObject comment = comments.getJSONObject(n);
				View commentRow = View.inflate(context, R.layout.likes_photo_item, null);
				TextView tv = (TextView)commentRow.findViewById(R.id.likerName);
				tv.setTypeface(SpotDiggerApplication.FuturaTypeFace);
				TextView time = (TextView)commentRow.findViewById(R.id.timeStampText);
				time.setTypeface(SpotDiggerApplication.FuturaTypeFace);
				time.setText(SpotDiggerApplication.getHumanTimeStamp(comment.getString("created_at")));
				ImageView face =  (ImageView) commentRow.findViewById(R.id.photoAvatar);
				String url = comment.getJSONObject("user").getString("facebook_picture");
				url = url.replaceFirst("^http://", "https://");
				Picasso.with(context).load(url).into(face, new Callback() {
					@Override
					public void onSuccess() {
					}					
					@Override
					public void onError() {					
					}
				});
				
				try {
					tv.setText(Html.fromHtml("<font color='#2e8a7b'>"+TextUtils.htmlEncode(comment.getJSONObject("user").getString("name"))+"</font> <font color='#1f1f1f'>"+TextUtils.htmlEncode(comment.getString("text"))+"</font>"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				commentsHolder.addView(commentRow);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((Button)dialog.findViewById(R.id.sendcommentbutton)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
		// Sends the typed text as a comment on this item.
		dialog.findViewById(R.id.sendcommentbutton).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The listener removes itself before sending, so a double tap can't post the
				// comment twice; once tapped, the button does nothing more in this dialog.
				dialog.findViewById(R.id.sendcommentbutton).setOnClickListener(null);				
				doComment(currentData, commentInput,new likeCallback() {
					
					@Override
					public void success() {
						// On success the dialog closes and the host is asked to reload this row,
						// so the new comment can appear in the feed.
						commDialog.dismiss();		
					    notifyReloadListener(position);
						 
					}
					
					@Override
					public void fail() {
						// On failure the dialog closes as well, without notifying the host.
						commDialog.dismiss();
						
					}
				});
				
			}
			
     });
		
		
		
		
		dialog.show();	
		}
	}

	/**
	 * Sends the comment text, choosing the HelperFunctions call by target without regard to case.
	 * It runs on the calling thread, unlike likeThis, which starts its own thread.
	 */
	void doComment(final SpotFeedData currentData, TextView text,final likeCallback likeCallback) {
		
		// A photo comment needs the spot id and dataJSON's "photo_id"; if that key is missing, the
		// exception is printed and no callback fires.
		if(currentData.getTarget().equalsIgnoreCase("photo"))
		{
			try {
				HelperFunctions.sendCommentForImage(text.getText().toString(), currentData.getSpotID(),currentData.dataJSON.getString("photo_id"),context,new HelperFunctions.SendCommentCallback() {
					
					@Override
					public void Success() {
						likeCallback.success();
						
						
					}
					
					@Override
					public void Error(String error, int code) {
						Log.d("CTAG","comment fail");
						likeCallback.fail();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Spot comments need no JSON lookup, so this branch throws no checked exception.
		if(currentData.getTarget().equalsIgnoreCase("spot"))
		{
			HelperFunctions.sendCommentForSpot(text.getText().toString(), currentData.getSpotID(),context,new HelperFunctions.SendCommentCallback() {
					
					@Override
					public void Success() {
						likeCallback.success();
						
						
					}
					
					@Override
					public void Error(String error, int code) {
						likeCallback.fail();
					}
				});
		}
		
		if(currentData.getTarget().equalsIgnoreCase("checkin"))
		{
			try {
				// Check-in comments are keyed only by dataJSON's "checkin_id".
				HelperFunctions.sendCommentForCheckin(text.getText().toString(), currentData.dataJSON.getString("checkin_id"),context,new HelperFunctions.SendCommentCallback() {
					
					@Override
					public void Success() {
						likeCallback.success();
						
						
					}
					
					@Override
					public void Error(String error, int code) {
						likeCallback.fail();
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	static class SpotFeedItemHolder
	{
		ImageView userImage;
		TextView userName;
		TextView event;
		TextView eventTime;
		LinearLayout container;
		
		
	}
	public static void showReload() {
		
	}

}
