/*
 * Shows a spot's photos full screen in a swipeable pager and lets the user like, comment on and
 * share the photo on screen. onCreate reads the URLs, uploaders and spot from saved state or the
 * launching intent and works out a cache file path per photo. initializeComponent then builds one
 * page per non-null URL and adds wrap-around placeholder pages. Every action turns the pager
 * position into an index into currentSpot's photo JSON, which is shared state: doLike edits it in
 * place, and updateCommentsLikesIconsTexts redraws the like icon and counters from it. Liking and
 * commenting need a valid Facebook session, and after a successful login each action runs itself
 * again.
 */
package iwa.mobile.android.spotdigger;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import iwa.mobile.android.spotdigger.Functions.HelperFunctions;
import iwa.mobile.android.spotdigger.base_activity.BaseActivity;
import iwa.mobile.android.spotdigger.custom_controls.FacebookLoginDialogEventListener;
import iwa.mobile.android.spotdigger.custom_controls.SpotImageFullscreenItem;
import iwa.mobile.android.spotdigger.facebook.FBData;
import iwa.mobile.android.spotdigger.facebook.FBGraph;
import iwa.mobile.android.spotdigger.facebook.FBGraphListener;
import iwa.mobile.android.spotdigger.facebook.FBGraphResult;
import iwa.mobile.android.spotdigger.facebook.FBUtility;
import iwa.mobile.android.spotdigger.models.SportCategory;
import iwa.mobile.android.spotdigger.models.Spot;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotImageFullscreenActivity extends
		BaseActivity 
{
	/**
	 * Its current item is a page position; with more than one photo this is one ahead of the photo
	 * index because of the leading placeholder.
	 */
	private ViewPager imageContainer;
	/**
	 * Pager position to open on: it starts as the intent's photo index and is incremented in
	 * initializeComponent when placeholders are added.
	 */
	private int startIndex = 0;
	/**
	 * fullscreenUrls, uploaders and cachePaths are parallel lists indexed by photo, and
	 * currentSpot's photo JSON is read with the same index.
	 */
	private ArrayList<String> fullscreenUrls = null;
	private ArrayList<String> uploaders = null;
	private ArrayList<String> cachePaths = null;
	private File tempDir;
	private Spot currentSpot = null;
	private boolean showGoToSpot = false;
    /**
     * Handler passed to the Facebook login dialog.
     */
    private Handler mHandler = new Handler();
    /**
     * The open comments/likes dialog, kept so doComment can dismiss it.
     */
    Dialog commDialog;
    /**
     * Set in onCreate before initializeComponent runs, because updateCommentsLikesIconsTexts
     * assigns it to the button on the first redraw.
     */
    private OnClickListener likeListener;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spotimagefullscreenactivity);

		imageContainer = (ViewPager) findViewById(R.id.fullscreenImageContainer);
		Button makeComment = (Button) findViewById(R.id.comment);
		makeComment.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCommentLikesDetailsDialog();
			}
		});
		final Button like = (Button) findViewById(R.id.likeButton);
		// doLike shows the liked icon and a no-op listener through updateCommentsLikesIconsTexts,
		// which gives this listener back to every photo not liked yet.
		likeListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doLike();
			}
		};
		like.setOnClickListener(likeListener);

		ImageButton closeBtn = (ImageButton) findViewById(R.id.btnBack);
		closeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Saved state takes priority over the intent; the two lists and the spot are restored when
		// present.
		if (savedInstanceState != null) 
		{
			if (savedInstanceState.containsKey("fullscreenUrls")) 
			{
				fullscreenUrls = savedInstanceState.getStringArrayList("fullscreenUrls");
			}

			if (savedInstanceState.containsKey("uploaders")) 
			{
				uploaders = savedInstanceState.getStringArrayList("uploaders");
			}
			
			if(savedInstanceState.containsKey("currentSpot"))
			{
				currentSpot = savedInstanceState.getParcelable("currentSpot");
			}
		}

		// If either list is missing, every extra is read from the intent, so the spot is replaced
		// as well. startIndex and showGoToSpot are read only here, so after a restore the pager
		// opens on the first photo.
		if (fullscreenUrls == null || uploaders == null) 
		{
			fullscreenUrls = getIntent().getStringArrayListExtra("fullscreenUrls");
			uploaders = getIntent().getStringArrayListExtra("uploaders");
			startIndex = getIntent().getIntExtra("startIndex", 0);
			currentSpot = getIntent().getParcelableExtra("currentSpot");
			showGoToSpot = getIntent().getBooleanExtra("showGoToSpot", false);
		}
		
		// the share button is only wired up when a spot is known
		if(currentSpot != null)
		{
			Button sharePhotoBtn = (Button) findViewById(R.id.btnSharePhoto);
			sharePhotoBtn.setTypeface(SpotDiggerApplication.FuturaTypeFace);
			sharePhotoBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doSharePhoto();
				}
			});
		}
		
		// Cache files go in a tempcache folder at the root of external storage; mkdirs leaves an
		// existing folder as it is.
		String tempDirPath = Environment.getExternalStorageDirectory() + "/tempcache";
		tempDir = new File(tempDirPath);
		tempDir.mkdirs();
		
		cachePaths = new ArrayList<String>();
		// count walks fullscreenUrls and picks the photo JSON at the same position, so URL i is
		// paired with photo i.
		int count = 0;
		JSONArray photoArray = currentSpot.getPhotosJSON();
		for(String fullscreenUrl : fullscreenUrls)
		{
			if(fullscreenUrl != null)
			{
				String filePath;
				try
				{
					String imageId = photoArray.getJSONObject(count).getString("id");
					File cacheFile = new File(tempDir, imageId);
					// The photo id becomes the file name only when the resolved path stays inside
					// tempDir; an id whose path leads out of it gets the positional name instead.
					if (cacheFile.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator))
					{
						filePath  = String.format("%s/%s", tempDirPath, imageId);
					}
					else
					{
						filePath =  String.format("%s/fullscreen%d", tempDirPath, count);
					}
				}
				catch (Exception e)
				{
					// Example: a missing JSON entry or id at index 2 throws here, giving
					// tempcache/fullscreen2.
					filePath =  String.format("%s/fullscreen%d", tempDirPath, count);
				}
				
				cachePaths.add(filePath);
			}
			else
			{
				// The null keeps cachePaths aligned with fullscreenUrls; initializeComponent skips
				// these entries.
				cachePaths.add(null);
			}

			count++;
		}
		
		//--------------------- initialize component -------------------
		initializeComponent();
	}
	
	/**
	 * Shares the photo on screen through FBGraph and reacts to each kind of result.
	 */
	private void doSharePhoto() {
		// get the selected photo
		// with several photos the pager starts with a placeholder page,
		// so the real photo index is one less than the pager position
		int photoIndex = (fullscreenUrls.size() > 1) ? imageContainer.getCurrentItem() - 1 : imageContainer.getCurrentItem();
		
		FBGraph.sharePhoto(this, currentSpot, photoIndex, new FBGraphListener() {
			
			@Override
			public void onRequestFinish(FBGraphResult result, Facebook facebook) {
				if(result == FBGraphResult.Succeed)
				{
					// flurry
					FlurryAgent.logEvent("Image Facebook shares", currentSpot.getFlurryMap());
					 Toast.makeText(SpotImageFullscreenActivity.this, "Sharing photo succeeded", Toast.LENGTH_LONG).show();
				}
				else if(result == FBGraphResult.Failed)
				{
					 Toast.makeText(SpotImageFullscreenActivity.this, "Sharing photo failed", Toast.LENGTH_LONG).show();
				}
				// facebook has a session- but the session is invalid
				// we need to ask teh user again for a login.
				else if(result == FBGraphResult.AuthenticationNeeded)
				{
					// After the user logs in again, the whole share runs again from the current
					// pager position.
					SpotDiggerApplication.showFacebookLoginDialog(SpotImageFullscreenActivity.this, mHandler, new FacebookLoginDialogEventListener() {

						@Override
						public void onUserCancel() { }

						@Override
						public void onFacebookLoginSucceed() 
						{
							// re try the whole share action again
							doSharePhoto();
						}
					});
				}
				else if(result == FBGraphResult.PublishPermissionRequired)
				{
					// Asks for the permissions in FBUtility.PERMISSSIONS; the listener takes no
					// action, so sharing does not run again by itself once they are granted.
					facebook.authorize(SpotImageFullscreenActivity.this, FBUtility.PERMISSSIONS, -1, new DialogListener() {

						@Override
						public void onComplete(Bundle values) 
						{
						}

						@Override
						public void onFacebookError(FacebookError e) {
						}

						@Override
						public void onError(DialogError e) {
						}

						@Override
						public void onCancel() {
						}
						 
					});
				}
			}
			
			// Nothing is shown here when there is no connection.
			@Override
			public void onNoInternetConnection(Activity activity) {
			}
		}, SpotDiggerApplication.getLoadingDialog(SpotImageFullscreenActivity.this));
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Only the lists and the spot are saved; onCreate rebuilds cachePaths from them.
		outState.putStringArrayList("fullscreenUrls", fullscreenUrls);
		outState.putStringArrayList("uploaders", uploaders);
		outState.putParcelable("currentSpot", currentSpot);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds the pages and the page listener; it must run after cachePaths is filled, since it
	 * reads it by index.
	 */
	private void initializeComponent() 
	{
		// One item per non-null URL; once placeholders are added, item i sits at pager position
		// i+1.
		final ArrayList<SpotImageFullscreenItem> spotImages = new ArrayList<SpotImageFullscreenItem>();
		
		for(int idx = 0; idx < fullscreenUrls.size(); idx++)
		{
			// uploaders and cachePaths must be at least as long as fullscreenUrls, or get throws.
			final String fullscreen = fullscreenUrls.get(idx);
			final String uploader = uploaders.get(idx);
			final String cacheFilePath = cachePaths.get(idx);
			
			if (fullscreen != null) 
			{
				final SpotImageFullscreenItem item = new SpotImageFullscreenItem(SpotImageFullscreenActivity.this);
				item.setImageData(fullscreen, uploader, cacheFilePath);
				spotImages.add(item);
			}
		}
		
		// placeholder pages at both ends let the pager wrap around
		if(fullscreenUrls.size() > 1)
		{
			// Example: three photos A, B and C give five pages (null, A, B, C, null), and a
			// startIndex of 0 becomes 1, so A is shown first.
			spotImages.add(0, null);
			spotImages.add(null);
			startIndex++;
		}
		
		final SpotImageFullscreenPagerAdapter adapter = new SpotImageFullscreenPagerAdapter(spotImages);
		imageContainer.setAdapter(adapter);
		imageContainer.setCurrentItem(startIndex);
		//update the ui
		updateCommentsLikesIconsTexts();
		// The change listener is attached only after setCurrentItem, so the opening page has to
		// load its image here.
		spotImages.get(startIndex).getImageContent();
		imageContainer.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Is null for either placeholder page.
				final SpotImageFullscreenItem item = spotImages.get(position);
				if (item == null) {
					// Landing on position 0 jumps without animation to fullscreenUrls.size(), the
					// last real photo (position 3 of 5 for three photos). Landing on the trailing
					// placeholder jumps to position 1, the first photo.
					if(position == 0)
					{
						imageContainer.setCurrentItem(fullscreenUrls.size(), false);
					}
					else
					{
						imageContainer.setCurrentItem(1, false);
					}
				}
				else
				{
					item.getImageContent();
				}
				//update the ui
				updateCommentsLikesIconsTexts();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	/**
	 * Redraws the like button and the comment and like counters from the current photo's JSON. It
	 * runs at start, after each page change and after a local like.
	 */
	private void updateCommentsLikesIconsTexts()
	{
		int selectedPictureIndex;
		if (fullscreenUrls.size() > 1) {
		  selectedPictureIndex = imageContainer.getCurrentItem() - 1;
		} else {
		  selectedPictureIndex = imageContainer.getCurrentItem();
		}
		
		JSONArray photoArray = currentSpot.getPhotosJSON();
		JSONObject image = null;
		try {
			// On a placeholder position the index is -1 or one past the end, so getJSONObject
			// throws and image stays null. The controls then keep their previous state.
			image = photoArray.getJSONObject(selectedPictureIndex);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(image != null)
		{
			Button like = (Button) findViewById(R.id.likeButton);
			try {
				// A photo that is not liked yet gets the white icon and the doLike listener.
				if(!image.getBoolean("is_favorite"))
				{
					like.setBackgroundResource(R.drawable.full_screen_photo_like_white);
					like.setOnClickListener(likeListener);
				}
				else
				{
					// A liked photo gets orange for skate spots and blue for every other category.
					// Its listener does nothing, so the same photo cannot be liked twice from this
					// button.
					if(currentSpot.getSportCategory() == SportCategory.SPOT_SKATE)
					{
						like.setBackgroundResource(R.drawable.full_screen_photo_like_orange);
					}
					else
					{
						like.setBackgroundResource(R.drawable.full_screen_photo_like_blue);
					}
					like.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

	 
			TextView commentsTexts = (TextView) findViewById(R.id.commentsText);
			commentsTexts.setTypeface(SpotDiggerApplication.FuturaTypeFace);
			try {
				// A negative count matches none of the cases and leaves the previous text.
				if(image.getInt("comments_count") == 0)
					commentsTexts.setText("No Comments");
				if(image.getInt("comments_count") == 1)
					commentsTexts.setText("1 Comment");
				if(image.getInt("comments_count") > 1)
					commentsTexts.setText(image.getInt("comments_count") + " Comments");
			
				// This block sits inside the comments try, so a missing comments_count also skips
				// the likes text.
				TextView likesTexts = (TextView) findViewById(R.id.likesText);
				likesTexts.setTypeface(SpotDiggerApplication.FuturaTypeFace);
				try {
					if(image.getInt("likes_count") == 0)
						likesTexts.setText("No Likes");
					if(image.getInt("likes_count") == 1)
						likesTexts.setText("1 Like");
					if(image.getInt("likes_count") > 1)
						likesTexts.setText(image.getInt("likes_count") + " Likes");

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	TextView commentInput;
	 /**
	  * Opens a dialog listing the current photo's comments. It has a second page for likes and a
	  * field for sending a new comment.
	  */
	 private void showCommentLikesDetailsDialog() 
		{
			FBData fbData = FBUtility.initFacebookIfNecessary(this);
			
			// Without a valid session the login dialog is shown instead, and on success this
			// method calls itself again to open the dialog.
			if(!fbData.facebook.isSessionValid())
			{
				// we need to do teh Fb login first
				SpotDiggerApplication.showFacebookLoginDialog(SpotImageFullscreenActivity.this, mHandler, new FacebookLoginDialogEventListener() {

					@Override
					public void onUserCancel() {}

					@Override
					public void onFacebookLoginSucceed() {
						showCommentLikesDetailsDialog();
					}
					
				});
			}
			else
			{
				
			int selectedPictureIndex;
			if (fullscreenUrls.size() > 1) {
			  selectedPictureIndex = imageContainer.getCurrentItem() - 1;
			} else {
			  selectedPictureIndex = imageContainer.getCurrentItem();
			}
			
			JSONArray photoArray = currentSpot.getPhotosJSON();
			JSONObject image = null;
			try {
				image = photoArray.getJSONObject(selectedPictureIndex);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
				 final Dialog dialog = new Dialog(this);
				 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
				 dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

				 dialog.setContentView(R.layout.photopopupviewflipper);
				 
				 
				 // Stored so doComment can dismiss the dialog after send is pressed.
				 commDialog = dialog;
				 // The flipper has two pages, the comment view at index 0 and the likes list at
				 // index 1; the likes header and the back button switch between them.
				 final ViewFlipper flipper = (ViewFlipper) dialog.findViewById(R.id.flipper);
				 View commentView = View.inflate(SpotImageFullscreenActivity.this, R.layout.commentpopup, null);
				 TextView commentLikeHeader= (TextView) commentView.findViewById(R.id.textLikes);
				 ((TextView) commentView.findViewById(R.id.editText1)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
				 ((TextView) commentView.findViewById(R.id.title)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
				 commentLikeHeader.setTypeface(SpotDiggerApplication.FuturaTypeFace);
				 View likesView = View.inflate(SpotImageFullscreenActivity.this, R.layout.likepopup, null);
				 ((TextView) likesView.findViewById(R.id.backtocomments)).setTypeface(SpotDiggerApplication.FuturaTypeFace);

				 
				 flipper.addView(commentView);
				 flipper.addView(likesView);
				 
				 flipper.setDisplayedChild(0);

				 likesView.findViewById(R.id.backtocomments).setOnClickListener(new OnClickListener() {	
				 @Override
				 public void onClick(View v) {
					 flipper.showPrevious();
					}
			 	});
				 
				 try {
					 ((TextView) likesView.findViewById(R.id.likestext)).setText(image.getJSONArray("likes").length() + " Likes");
					 ((TextView) likesView.findViewById(R.id.likestext)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
				 } catch (JSONException e1) {
					 ((TextView) likesView.findViewById(R.id.likestext)).setText("No likes.");
					 ((TextView) likesView.findViewById(R.id.likestext)).setTypeface(SpotDiggerApplication.FuturaBoldTypeFace);
					e1.printStackTrace();
				 }
				 LinearLayout likesholder = (LinearLayout) likesView.findViewById(R.id.likesholder);
				 try {    
					 likesholder.removeAllViews();
					 
					  
					 // The header names the first entry of the array. Example: one like reads
					 // "<name> likes this", and three likes read "<first name> and 2 others like
					 // this".
					 if(image.getJSONArray("likes").length() == 0)
					 {
						commentLikeHeader.setText("No Likes");
						commentLikeHeader.setTextColor(0xFF0f0f0f);
					 }
					 else if(image.getJSONArray("likes").length() == 1)
					 {
						 String firstname = image.getJSONArray("likes").getJSONObject(0).getJSONObject("user").getString("name");
						 commentLikeHeader.setText(Html.fromHtml(
								 "<font color='#2e8a7b'>" + firstname + 
								 "</font> <font color='#0f0f0f'> " + "likes this" + "</font>"));
					 }
					 else if(image.getJSONArray("likes").length() > 1)
					 {
						 String firstname = image.getJSONArray("likes").getJSONObject(0).getJSONObject("user").getString("name");
						 commentLikeHeader.setText(Html.fromHtml(
								 "<font color='#2e8a7b'>" + firstname + 
								 "</font> <font color='#0f0f0f'> " + "and " + 
								 (image.getJSONArray("likes").length() - 1) + " others like " +
								 "this" + "</font>"));
						 
					 }
					 // Adds one row per like, with name, relative time and avatar. A like missing
					 // a field throws and ends the loop, but rows already added stay.
					 for(int i = 0; i < image.getJSONArray("likes").length(); i++)
					 {
						 final JSONObject like = image.getJSONArray("likes").getJSONObject(i);
						 View likeRow = View.inflate(SpotImageFullscreenActivity.this, R.layout.likes_photo_item, null);
						 final TextView tv = (TextView) likeRow.findViewById(R.id.likerName);
						 tv.setTypeface(SpotDiggerApplication.FuturaTypeFace);
						 tv.setText(like.getJSONObject("user").getString("name"));
						 TextView time = (TextView) likeRow.findViewById(R.id.timeStampText);
						 time.setTypeface(SpotDiggerApplication.FuturaTypeFace);
						 time.setText(SpotDiggerApplication.getHumanTimeStamp(like.getString("created_at")));
						 ImageView face = (ImageView) likeRow.findViewById(R.id.photoAvatar);
						 // Avatar URLs are switched from http to https before Picasso loads them
						 // into the row.
						 String face_url = like.getJSONObject("user").getString("facebook_picture").replace("http://", "https://");
						 Picasso.with(SpotImageFullscreenActivity.this).load(face_url).into(face, new Callback() {
					            @Override
					            public void onSuccess() {
					            }

					            @Override
					            public void onError() {
					            }
					        });
						 
						 likesholder.addView(likeRow);
					 }
					 
					 
					 
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				 commentView.findViewById(R.id.textLikes).setOnClickListener(new OnClickListener() {	
				 @Override
			 		public void onClick(View v) {
					 flipper.showNext();
					}
				 });
				 LinearLayout commentsHolder = (LinearLayout) commentView.findViewById(R.id.commensholder);
				 // Looked up through the dialog so doComment can read the typed text later.
				 commentInput = (TextView) dialog.findViewById(R.id.editText1);
				 try {
					 // Comment rows reuse the likes row layout and put the author name and the
					 // comment text together in the name field.
					 for(int i = 0; i < image.getJSONArray("comments").length(); i++)
					 {
						 final JSONObject comment = image.getJSONArray("comments").getJSONObject(i);
						 View commentRow = View.inflate(SpotImageFullscreenActivity.this, R.layout.likes_photo_item, null);
						 TextView tv = (TextView) commentRow.findViewById(R.id.likerName);
						 tv.setTypeface(SpotDiggerApplication.FuturaTypeFace);
						 TextView time = (TextView) commentRow.findViewById(R.id.timeStampText);
						 time.setTypeface(SpotDiggerApplication.FuturaTypeFace);
						 time.setText(SpotDiggerApplication.getHumanTimeStamp(comment.getString("created_at")));
						 ImageView face = (ImageView) commentRow.findViewById(R.id.photoAvatar);
						 String face_url = comment.getJSONObject("user").getString("facebook_picture").replace("http://", "https://");
						 Picasso.with(SpotImageFullscreenActivity.this).load(face_url).into(face, new Callback() {
					            @Override
					            public void onSuccess() {
					            }

					            @Override
					            public void onError() {
					            }
					        });
						 try {
							// A missing name or text leaves that row's name field empty, but the
							// row is still added.
							tv.setText(Html.fromHtml("<font color='#2e8a7b'>" + comment.getJSONObject("user").getString("name") + "</font> <font color='#1f1f1f'>" + comment.getString("text") + "</font>"));
						 } catch (JSONException e1) {
							e1.printStackTrace();
						 }
						 
						 commentsHolder.addView(commentRow);

					 }
				 
					

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				 ((Button) dialog.findViewById(R.id.sendcommentbutton)).setTypeface(SpotDiggerApplication.FuturaTypeFace);
				// The listener removes itself before calling doComment, so a second tap cannot
				// send the same comment again.
				dialog.findViewById(R.id.sendcommentbutton).setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						((Button) dialog.findViewById(R.id.sendcommentbutton)).setOnClickListener(null);
						
						doComment();
					}
				});

				 dialog.show();
			}
		}
	 
	 /**
	  * Likes the current photo in the local JSON first, then on the server.
	  */
	 private void doLike()
	 {
		 FBData fbData = FBUtility.initFacebookIfNecessary(this);
		 
		 // As in the comments dialog, a missing session leads to login and then a fresh doLike.
		 if(!fbData.facebook.isSessionValid())
		 {
			 // we need to do teh Fb login first
			 SpotDiggerApplication.showFacebookLoginDialog(SpotImageFullscreenActivity.this, mHandler, new FacebookLoginDialogEventListener() {

					@Override
					public void onUserCancel() {}

					@Override
					public void onFacebookLoginSucceed() {
						doLike();
					}
					
				});
		 }
		 else 
		 {
			 int selectedPictureIndex;
			if (fullscreenUrls.size() > 1) {
			  selectedPictureIndex = imageContainer.getCurrentItem() - 1;
			} else {
			  selectedPictureIndex = imageContainer.getCurrentItem();
			}
			
			JSONArray photoArray = currentSpot.getPhotosJSON();
			JSONObject image = null;
			 try {
				 image = photoArray.getJSONObject(selectedPictureIndex);
				 // The like is applied locally before the server replies. likes_count goes up by
				 // one, is_favorite is set, an entry named "You" is appended for the likes dialog,
				 // and the button is redrawn. Example: a count of 4 becomes 5, and the text reads
				 // "5 Likes".
				 int likes_count = image.getInt("likes_count");
				 likes_count++;
				 image.put("likes_count", likes_count);
				 
				 JSONArray likes = image.getJSONArray("likes"); 
				 image.put("is_favorite", true);
				 likes.put(new JSONObject().put("user", new JSONObject().put("name", "You")));
				 updateCommentsLikesIconsTexts();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// "error" stays as the id when the photo or its id cannot be read; the request is sent
			// either way.
			String imageID = "error";
			if(image != null)
			{
				try {
					imageID = image.getString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			 
			 // On failure the error message is shown in a toast, and the local changes made above
			 // are kept.
			 HelperFunctions.sendLikeForImage(currentSpot.getSpotID(), imageID, this.getApplicationContext(), new HelperFunctions.SendCommentCallback() {

				@Override
				public void Success() {
				}

				@Override
				public void Error(String errorMsg, int errorCode) {
					SpotDiggerApplication.showErrorToast(getApplicationContext(), "Error: " + errorMsg, 8 * 1000);
				}
			 });
		 }
	 }
	 
	 /**
	  * Sends the typed comment for the current photo, then closes the activity on success.
	  */
	 private void doComment()
	 {
		 // The dialog is dismissed first; commentInput still holds the typed text afterwards.
		 commDialog.dismiss();
		int selectedPictureIndex;
		if (fullscreenUrls.size() > 1) {
		  selectedPictureIndex = imageContainer.getCurrentItem() - 1;
		} else {
		  selectedPictureIndex = imageContainer.getCurrentItem();
		}
		
		JSONArray photoArray = currentSpot.getPhotosJSON();
		JSONObject image = null;
		try {
			image = photoArray.getJSONObject(selectedPictureIndex);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String imageID = "error";
		if(image != null)
		{
			try {
				imageID = image.getString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		 // The spot and the photo JSON are stored in application-wide fields before the request is
		 // sent.
		 SpotDiggerApplication.showSpot = currentSpot;
		 SpotDiggerApplication.showImage = image;
		
		 String comment =  commentInput.getText().toString(); 
		 HelperFunctions.sendCommentForImage(comment, currentSpot.getSpotID(), imageID, this.getApplicationContext(), new HelperFunctions.SendCommentCallback() {

			@Override
			public void Success() {
				// A successful comment closes this activity.
				finish();
			}

			@Override
			public void Error(String errorMsg, int errorCode) {
				// On failure only a toast appears; the dialog is already closed, so the user has
				// to open it again to retry.
				SpotDiggerApplication.showErrorToast(getApplicationContext(), "Error: " + errorMsg, 8 * 1000);
			}
		 });
	 }
	}
