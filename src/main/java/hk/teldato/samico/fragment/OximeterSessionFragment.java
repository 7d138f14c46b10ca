/*
 * Shows one oximeter session as three time charts (SpO2, pulse rate, PI) with a draggable vertical
 * line whose position picks the sample shown in the readouts. onCreateView inflates the layout and
 * calls createOximGraph. That method builds a series and renderer per chart from the session's
 * samples, wires pan and zoom listeners that copy one chart's x range to the other two, and adds
 * the line overlay once. After the three charts have drawn, and after a pan, an applied zoom or a
 * line drag, printCurrentData reads the line's time off each series, fills the value, date and
 * span labels, and sets fromTime and toTime. The previous and next buttons step through datasource
 * and rebuild the charts, while the options menu opens an e-mail page or shares a stored reading
 * to Facebook, Weibo or Twitter.
 */
package hk.teldato.samico.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import hk.teldato.samico.activity.MainBaseActivity;
import hk.teldato.samico.database.model.DataPoint;
import hk.teldato.samico.database.model.OximeterData;
import hk.teldato.samico.database.model.User;
import hk.teldato.samico.fragment.chart.SamicoChartDrawView;
import hk.teldato.samico.model.ClassExtensionUtil;
import hk.teldato.samico.model.DateFormatUtil;
import hk.teldato.samico.model.FacebookManager;
import hk.teldato.samico.model.Model;
import hk.teldato.samico.model.TwitterManager;
import hk.teldato.samico.model.Utils;
import hk.teldato.samicolib.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * Holds the shown session, its neighbours and its index in datasource as fields, and rebuilds all
 * chart state from them whenever the user navigates.
 */
public class OximeterSessionFragment extends Fragment {
    /**
     * Size of every per-chart array; indexes 0 to 2 are the INDEX_SPO2, INDEX_BPM and INDEX_PI
     * slots.
     */
    private static final int NUM_OF_PLOT = 3;
    /**
     * Millisecond durations for the time axis, whose x values are dates in milliseconds: oneMinute
     * is 60000 and oneSecond is 1000.
     */
    public static final double oneMinute = 1000.0 * 60;
    public static final double oneSecond = 1000.0;
    /**
     * Values stored in mCurrentLineState: STATIC while the line is at rest, MOVING while a finger
     * drags it.
     */
    public static final int STATIC = 0;
    public static final int MOVING = 1;
    public static final int INDEX_SPO2 = 0;
    public static final int INDEX_BPM = 1;
    public static final int INDEX_PI = 2;

    /**
     * Types handed to the e-mail page; resetTypes refills it with the single value 5 unless
     * isOptionsSaved is set.
     */
    protected ArrayList<Integer> types = new ArrayList<Integer>();
    protected View view;
    protected User user;
    /**
     * Start and end of the session's samples, written only by printCurrentData, so they stay null
     * until that method first runs; for a session with no samples both hold the session's creation
     * date.
     */
    protected Date fromTime;
    protected Date toTime;
    protected boolean isOptionsSaved = false;

    /**
     * Parallel per-chart arrays indexed by INDEX_SPO2, INDEX_BPM and INDEX_PI, recreated on every
     * createOximGraph call; the listeners read them by index to keep the charts in step.
     */
    private GraphicalView[] chartViews;
    private TimeChart[] charts;
    private TimeSeries[] timeSerieses;
    private XYMultipleSeriesRenderer[] rendererSet;
    /**
     * Overlay that draws the vertical line; it is created once and kept across prev/next
     * navigation, so the line keeps its position when another session is loaded.
     */
    private SamicoChartDrawView mLineView;
    /**
     * True from the first finger down on any chart until all fingers are up; while it is set, the
     * line overlay passes touches to its default handling instead of dragging the line.
     */
    private boolean mChartMoving = false;
    /**
     * Counts didDraw callbacks across all three charts; reaching NUM_OF_PLOT triggers a readout
     * refresh and resets the count to zero.
     */
    private int readyChartCount = 0;
    private TextView mDateSessionTextDate;
    private TextView mDateSessionTextTime;
    private TextView mDateSessionTextPeriod;

    /**
     * Ordered list of sessions the user can step through, with currentId indexing the shown one;
     * it is also copied into the e-mail bundle, and an empty list blocks sharing.
     */
    public ArrayList<DataPoint> datasource = new ArrayList<DataPoint>();

    // store the state of the vertical line (static or moving)
    private double mCurrentLineState;
    // store the x-position of the line on the chart view (line is always
    // vertical)
    private double mCurrentLinePosition;
    private TextView bpmValueText;
    private TextView piValueText;
    private TextView spo2ValueText;
    private TextView mDateYearText;
    private TextView mDateText;

    /**
     * Line colour resources, one per chart in INDEX order, applied in setChartLook.
     */
    private int[] lineColorSet = {
            R.color.oxim_session_spo2_line,
            R.color.oxim_session_bpm_line,
            R.color.oxim_session_pi_line
    };
    /**
     * Axis padding as a share of the data span, with MIN_PADDING as a floor in axis units;
     * createDataSeries has a worked case.
     */
    private static final double PADDING_RATIO_Y = 0.2;
    private static final double PADDING_RATIO_X = 0.1;
    private static final double MIN_PADDING = 5;

    private int currentId;             // index of the current data point
    private DataPoint dp;              // current data point
    private DataPoint prev_dp;         // previous data point
    private DataPoint next_dp;         // next data point
    private Button prevBtn;            // previous button
    private Button nextBtn;            // next button
    private Context context;           // context

    /**
     * Single-point constructor that stores only the session, leaving datasource empty, currentId 0
     * and both neighbours null, so both navigation buttons are hidden and sharing reports no data.
     */
    public OximeterSessionFragment(DataPoint dp) {

        this.dp = dp;
    }

    /** Passing parameters to fragment */
    public OximeterSessionFragment(ArrayList<DataPoint> datasource,int currentId, DataPoint dp, DataPoint prev_dp, DataPoint next_dp) {
        // Stores the navigation state that onCreateView later passes to createOximGraph.
        this.datasource = datasource;
        this.currentId = currentId;
        this.dp = dp;
        this.prev_dp = prev_dp;
        this.next_dp = next_dp;
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registers the share and e-mail entries built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.frag_oxim_session, container, false);

        mDateYearText = (TextView)view.findViewById(R.id.ChartDateYear);
        mDateText = (TextView)view.findViewById(R.id.ChartDate);

        // get textView on main layout
        spo2ValueText = (TextView) view.findViewById(R.id.tv_session_spo2);
        bpmValueText = (TextView) view.findViewById(R.id.tv_session_bpm);
        piValueText = (TextView) view.findViewById(R.id.tv_session_pi);

        // get textview at date session
        mDateSessionTextDate = (TextView) view.findViewById(R.id.currentDate);
        mDateSessionTextTime = (TextView) view.findViewById(R.id.currentTime);
        mDateSessionTextPeriod = (TextView) view.findViewById(R.id.currentSession);


        // prev button and onclick listener
        prevBtn = (Button) view.findViewById(R.id.prev_btn);
        prevBtn.setOnClickListener(prevOximListener);
        // next button and onclick listener
        nextBtn = (Button) view.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(nextOximListener);

        // The button fields must be assigned before this call, because createOximGraph sets their
        // visibility.
        createOximGraph(view, datasource, currentId, dp, prev_dp, next_dp);
        return view;
    }

    /**
     * create new oximeter charts
     */
    private void createOximGraph(View view, ArrayList<DataPoint> datasource,int currentId,DataPoint dp, DataPoint prev_dp, DataPoint next_dp){
        // Also runs on every prev/next click with the fragment's own view, so these assignments
        // bring the fields in line with the arguments and everything below rebuilds from them.
        this.datasource = datasource;
        this.currentId = currentId;
        this.dp = dp;
        this.prev_dp = prev_dp;
        this.next_dp = next_dp;
        context = getActivity();

        // A missing neighbour hides its button, so each click listener only runs when there is a
        // session to move to.
        if(prev_dp == null) {
            prevBtn.setVisibility(View.INVISIBLE);
        } else {
            prevBtn.setVisibility(View.VISIBLE);
        }
        if(next_dp == null) {
            nextBtn.setVisibility(View.INVISIBLE);
        } else {
            nextBtn.setVisibility(View.VISIBLE);
        }

        LinearLayout[] chartContainers = {
                (LinearLayout) view.findViewById(R.id.chart_spo2),
                (LinearLayout) view.findViewById(R.id.chart_bpm),
                (LinearLayout) view.findViewById(R.id.chart_pi)
        };

        // New arrays are made on each call, replacing the previous session's charts and series.
        rendererSet = new XYMultipleSeriesRenderer[NUM_OF_PLOT];
        XYMultipleSeriesDataset[] dataset = new XYMultipleSeriesDataset[NUM_OF_PLOT];
        chartViews = new GraphicalView[NUM_OF_PLOT];
        timeSerieses = new TimeSeries[NUM_OF_PLOT];
        charts = new TimeChart[NUM_OF_PLOT];
        for (int i = 0; i < timeSerieses.length; i++) {
            // clear the previous view
            chartContainers[i].removeAllViews();
            rendererSet[i] = new XYMultipleSeriesRenderer();
            // The renderer must exist and be styled before createDataSeries runs, since that
            // method reads its chart title and overwrites its axis ranges from the data.
            setChartLook(i);

            timeSerieses[i] = createDataSeries(i);
            dataset[i] = new XYMultipleSeriesDataset();
            dataset[i].addSeries(timeSerieses[i]);
            TimeChart chart = new TimeChart(dataset[i], rendererSet[i]);
            // Initial label format; the didDraw callback below replaces it on the PI chart with a
            // format chosen from the visible span.
            chart.setDateFormat("HH:mm");

            charts[i] = chart;
            chartViews[i] = new GraphicalView(getActivity(), chart);
            chartViews[i].refreshDrawableState();
            // The pan and zoom listeners carry this chart's index so they can copy its x range to
            // the other two charts.
            chartViews[i].addPanListener(new CustomPanListener(i));
            chartViews[i].addZoomListener(new CustomZoomListener(i), true, true);
            chartContainers[i].addView(chartViews[i]);
            // Tracks whether a finger is on any chart, which the line overlay checks before
            // handling a touch.
            chartViews[i].addOnTouchListener(new GraphicalView.TouchListener() {

                @Override
                public void onFingerDown() {
                    mChartMoving = true;
                }

                @Override
                public void onAllFingerUp() {
                    mChartMoving = false;
                }
            });

            chartViews[i].addChartDidDrawListener(new GraphicalView.ChartDidDrawListener() {

                @Override
                public void didDraw() {
                    // Shared counter: each chart's draw adds one, so the readouts refresh once per
                    // three draws, which need not come one from each chart.
                    readyChartCount++;
                    if (readyChartCount == NUM_OF_PLOT) {
                        // All chart is ready
                        printCurrentData();
                        // 設定X軸時間的刻度
                        charts[INDEX_PI].setDateFormat(dateFormatByLength(rendererSet[INDEX_PI].getXAxisMax() - rendererSet[INDEX_PI].getXAxisMin()));
                        readyChartCount = 0;
                    } else {
                        // The chart is not ready
                    }
                }
            });
        }

        // create the vertical line
        if (mLineView == null) {
            mLineView = new SamicoChartDrawView(getActivity());
            mLineView.setListener(new SamicoChartDrawView.DrawViewListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // handle tells the overlay whether this listener consumed the event; it is
                    // true when the line is grabbed on ACTION_DOWN, or whatever the default
                    // handling returns while a chart is being touched.
                    boolean handle = false;
                    if (mChartMoving) {
                        // While a finger is on a chart, the touch goes to the default handling
                        // instead of dragging the line.
                        handle = super.onTouch(view, event);
                    } else {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Check if the line has been touched
                                float touchSize = 0.04f * view.getWidth();
                                double linePos = mCurrentLinePosition * view.getWidth();
                                try {
                                    if (linePos > event.getX() - touchSize && linePos < event.getX() + touchSize) {
                                        mCurrentLineState = MOVING;
                                        handle = true;
                                    } else {
                                        mCurrentLineState = STATIC;
                                    }
                                } catch (Exception e) {
                                    // Any failure during the hit test leaves the line static.
                                    mCurrentLineState = STATIC;
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                if (mCurrentLineState == MOVING) {
                                    // Stores the release point as a fraction of the width, so the
                                    // line keeps its relative place on a view of another size.
                                    mCurrentLinePosition = event.getX() / view.getWidth();
                                    mCurrentLineState = STATIC;
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (mCurrentLineState == MOVING) {
                                    // Redraws the line at the finger's x, from the top to the
                                    // bottom of the overlay, then refreshes the readouts so the
                                    // values follow the drag.
                                    Path path = mLineView.getPath();
                                    path.reset();
                                    path.moveTo(event.getX(), 0);
                                    path.lineTo(event.getX(), mLineView.getHeight());
                                    mLineView.drawPath(path);
                                    mCurrentLinePosition = event.getX() / view.getWidth();
                                    printCurrentData();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return handle;
                }

                @Override
                public void onSizeChanged(int w, int h, int oldw, int oldh) {
                    Path path = mLineView.getPath();
                    path.reset();
                    path.moveTo(w / 2, 0);
                    path.lineTo(w / 2, h);
                }
            });

            RelativeLayout sessionLayout = (RelativeLayout) view.findViewById(R.id.oxim_session_root);
            // A full-size overlay on top of the session root, so the line spans all three charts.
            sessionLayout.addView(mLineView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ViewTreeObserver vto = mLineView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs once after the first layout and then removes itself, so later layouts
                    // keep the position chosen by dragging.
                    mCurrentLinePosition = 0.5;
                    ViewTreeObserver vto = mLineView.getViewTreeObserver();
                    vto.removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    /**
     * Adds the oximeter type to the list
     */
    protected void resetTypes() {
        // Once options are saved the list is kept as it is; otherwise it is reset to the single
        // type 5 each time the fragment resumes.
        if (!isOptionsSaved) {
            types.clear();
            types.add(5);
        }
    }

    @Override
    public void onResume() {
        resetTypes();
        try {
            // Refreshes context and the current user on each resume; user is needed by
            // getShareText.
            context = getActivity();
        } catch(Exception e) {
            e.printStackTrace();
        }
        user = Model.getInstance().getCurrentUser();
        super.onResume();
    }


    /**
     * Create the Email and share button
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both menus go into the same Menu, and onOptionsItemSelected tells them apart only by the
        // e-mail item id.
        inflater.inflate(R.menu.share, menu);
        inflater.inflate(R.menu.email, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    /**
     * Switch fragment to email or share according to selectItem
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem selectItem) {
        boolean result = false;
        // The e-mail page gets the session list, the types, the time span and the shown session;
        // fromTime and toTime are whatever printCurrentData last set.
        if (selectItem.getItemId() == R.id.menu_email) {
            Fragment emailFragment = null;
            try {
                emailFragment = ClassExtensionUtil.instantiate(OximeterEmailFragment.class, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("datasource", datasource);
            bundle.putSerializable("types", types);
            bundle.putSerializable("fromTime", fromTime);
            bundle.putSerializable("toTime", toTime);
            bundle.putSerializable("dp", dp);
            emailFragment.setArguments(bundle);
            ((MainBaseActivity) getActivity()).switchFragment(emailFragment, "email");

        } else {
            // Every item other than e-mail takes the share path, which needs a network connection
            // and a non-empty datasource; if either check fails, the method returns false before
            // the superclass is asked.
            if(!isNetworkAvailable())
            {
                Toast.makeText(getActivity(), "Network Connection Unavailable",
                        Toast.LENGTH_SHORT).show();
                return result;
            } else {
                // Nothing is shared when the list the session came from is empty.
                if (datasource.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_data, Toast.LENGTH_SHORT).show();
                    return result;
                }
                // The dialog lists only the services whose Model flags are on, in the order
                // Facebook, Weibo, Twitter.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final String weiboStr = getResources().getString(R.string.weibo);
                final String fbStr = getResources().getString(R.string.facebook);
                final String twitterStr = getResources().getString(R.string.twitter);
                        /*set items in dialog*/
                List<String> shareList = new ArrayList<String>();
                if (Model.hasShareFacebook) {
                    shareList.add(fbStr);
                }
                if (Model.hasShareWeibo) {
                    shareList.add(weiboStr);
                }
                if (Model.hasShareTwitter) {
                    shareList.add(twitterStr);
                }
                CharSequence[] items = shareList.toArray(new CharSequence[shareList.size()]);

                // The index of the chosen row maps back into this list because items was built
                // from it in the same order; the label is then matched by string against the three
                // service names.
                final List<String> shareListFinal = shareList;

                builder.setTitle(R.string.share_to);

        /*config the on click listener*/
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        String itemSel = shareListFinal.get(which);
                        if (itemSel.equals(fbStr)) {
                            shareToFacebook();
                        } else if (itemSel.equals(weiboStr)) {
                            Weibo weibo = Weibo.getInstance();

                            // Without a valid session, Weibo first runs authorisation and
                            // AuthDialogListener shares once the token is stored; with a valid
                            // session it shares at once.
                            if (!weibo.isSessionValid()) {
                                weibo.authorize(getActivity(), new AuthDialogListener());
                            } else {
                                shareToWeibo();
                            }
                        } else if (itemSel.equals(twitterStr)) {
                            // Twitter always goes through login first and shares only on success;
                            // failure and cancel do nothing.
                            TwitterManager.oauthlogin(new TwitterManager.TwitterLoginCallback() {
                                @Override
                                public void onLoginSuccess() {
                                    shareToTwitter();
                                }

                                @Override
                                public void onLoginFail() {

                                }

                                @Override
                                public void onLoginCancelled() {

                                }
                            });
                        }
                    }
                });

                AlertDialog itemsDlg = builder.create();
                itemsDlg.show();
            }

        }
        // Reached after the switch to the e-mail page or after the share dialog is shown; the
        // result is whatever the superclass returns.
        result = super.onOptionsItemSelected(selectItem);
        return result;
    }


    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo gives null when no network is active, which counts as unavailable
        // here, as does a network that is neither connected nor connecting.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /** Auth listener for {@link Weibo#authorize}. */
    private class AuthDialogListener implements WeiboDialogListener {

        @Override
        public void onComplete(Bundle values) {
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            AccessToken accessToken = new AccessToken(token, Model.WeiboAppSecret);
            accessToken.setExpiresIn(expires_in);
            Weibo.getInstance().setAccessToken(accessToken);

            Log.d("AuthDialogListener",
                    "onComplete");
            // Sharing runs only after the token is set, since shareToWeibo reads it back from the
            // Weibo instance.
            shareToWeibo();
        }

        @Override
        public void onCancel() {
            Toast.makeText(Model.applicationContext, "Auth cancel",
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(Model.applicationContext,
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }

        @Override
        public void onError(com.weibo.net.DialogError e) {
            Toast.makeText(Model.applicationContext,
                    "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the text shared to every service from a stored point of the shown session's type.
     */
    private String getShareText() {
        // The share type is the session's own (oximeter). The two most recent points of that type
        // are fetched, and only the first is used.
        int recentType = this.dp.getType();
        ArrayList<Integer> shareTypes = new ArrayList<Integer>();
        shareTypes.add(recentType);
        List<DataPoint> dps = user.getAllDataPoints(shareTypes, null, null, false, 0, 2);

        String text = "My current ";
        // This local dp hides the field, so the text reflects the fetched point, which need not be
        // the session on screen.
        DataPoint dp = dps.get(0);
        String strType;
        String strValue;
        strType= "oximeter readings are: ";
        // Pulse and SpO2 averages are rounded and PI keeps one decimal; bpm 72.6, SpO2 97.5 and PI
        // 2.34, for example, give "PR BPM: 73, SPO2: 98% PI: 2.3%".
        strValue= "PR BPM: "+Long.toString(Math.round(dp.getBpmAvg()))+", SPO2: "+Long.toString(Math.round(dp.getSpo2Avg()))+"% "+"PI: "+String.format("%.1f", dp.getPiAvg())+"%";
        text += strType;
        text +=  strValue + ".";

        return text;
    }

    private void shareToWeibo() {
        String content = getShareText();
        // Weibo takes a file path, so the share image is first written to app storage.
        String picPath = getDrawablePath(R.drawable.samicohealth_share);
        Weibo weibo = Weibo.getInstance();
        try {
            // Token and secret come from the Weibo instance, set either by an earlier session or
            // by AuthDialogListener; failures are only logged.
            weibo.share2weibo(getActivity(), weibo.getAccessToken().getToken(),
                    weibo.getAccessToken().getSecret(), content, picPath);
        } catch (WeiboException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the path of the file written by getDrawableFile, which returns null when writing
     * fails.
     */
    private String getDrawablePath(int drawableId) {
        File file = getDrawableFile(drawableId);
        return file.getAbsolutePath();
    }

    private File getDrawableFile(int drawableId) {
        // Decodes the resource and writes it as JPEG at quality 100 to the private file
        // samico.png, replacing any previous copy, so every share reuses one file; on an IO error
        // the stack trace is logged and null is returned.
        Bitmap bitMap = BitmapFactory.decodeResource(getResources(),drawableId);
        String fileName = "samico.png";
        File file = null;
        try {
            FileOutputStream stream = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
            bitMap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();
            file = getActivity().getFileStreamPath(fileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Twitter takes the image file itself rather than a path.
     */
    private void shareToTwitter() {
        TwitterManager.tweetMessage(getDrawableFile(R.drawable.samicohealth_share), getShareText());
    }

    /**
     * Facebook gets a link and a remote image URL from Model, the app name as title and
     * getShareText as description; its callbacks only log.
     */
    private void shareToFacebook() {
        String link = Model.FacebookShareLink;
        String imgURL = Model.FacebookShareImage;
        String name = getResources().getString(R.string.app_name);
        String desc = getShareText();
        FacebookManager.shareToFacebook(link, name, desc, imgURL, getActivity(), new Facebook.DialogListener() {

            @Override
            public void onFacebookError(FacebookError e) {
                Log.d("OximeterSessionFragment","Cancel sharing on facebook");
            }

            @Override
            public void onError(DialogError e) {

            }

            @Override
            public void onComplete(Bundle values) {
                Log.d("OximeterSessionFragment","Share on Facebook Succeed!");
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Refreshes every label from the line's current position; it is called after all charts draw,
     * on a pan, on an applied zoom and while the line is dragged.
     */
    private void printCurrentData() {

        spo2ValueText.setText(intersectionValue(INDEX_SPO2));
        bpmValueText.setText(intersectionValue(INDEX_BPM));
        piValueText.setText(intersectionValue(INDEX_PI));
        // The header date comes from the PI chart's intersection, which matches the other charts
        // because their x ranges are kept in sync; outside the data it is the line's raw time.
        Date date = new Date(getIntersectionPoint(INDEX_PI).longValue());
        SimpleDateFormat storedFormat1 = new SimpleDateFormat("yyyy");
        SimpleDateFormat storedFormat2 = new SimpleDateFormat(
                DateFormatUtil.getInstance().getShortDateFormatString());
        //put on front main page
        mDateYearText.setText(storedFormat1.format(date));
        mDateText.setText(storedFormat2.format(date));

        // Element 0 of DateFormatUtil's format result is used as the date label, and element 1
        // (below) as the time.
        mDateSessionTextDate.setText(DateFormatUtil.getInstance().format(date)[0]);
        List<OximeterData> oximDatas = dp.getOximeterDatas();
        // A session with no samples has no time span to show; the e-mail page gets its date.
        if (oximDatas.isEmpty()) {
            // Returns before the time and period labels are touched, so they keep their earlier
            // text.
            fromTime = toTime = dp.getDateCreate();
            return;
        }
        // get first Date and last Date according to the OximeterDatas
        OximeterData od1 = oximDatas.get(0);
        OximeterData od2 = oximDatas.get(oximDatas.size()-1);
        Date date1 = od1.getDateCreate();
        Date date2 = od2.getDateCreate();
        // The first and last samples in list order give the span passed to the e-mail page.
        fromTime = date1;
        toTime = date2;

        String fromTimeString = DateFormatUtil.getInstance().format(fromTime)[1];
        String toTimeString = DateFormatUtil.getInstance().format(toTime)[1];
        mDateSessionTextTime.setText("(" + fromTimeString + " - " + toTimeString + ")");

        // Splits the span into days, hours, minutes and seconds; a 125000 ms span, for example,
        // gives 0 days, 0 hours, 2 minutes and 5 seconds, and the label below uses only the minute
        // and second parts with the localised unit strings.
        Long difference = date2.getTime()-date1.getTime();
        int days = (int) (difference / (1000*60*60*24));
        int hours = (int) ((difference - (1000*60*60*24*days)) / (1000*60*60));
        int mins = (int) (difference - (1000*60*60*24*days) - (1000*60*60*hours)) / (1000*60);
        int seconds = (int) (difference - (1000*60*60*24*days) - (1000*60*60*hours) - (1000*60*mins)) / 1000;
        mDateSessionTextPeriod.setText(mins + getResources().getString(R.string.min) + seconds + getResources().getString(R.string.sec));

    }


    /**
     * Looks up the sample at the line's time by exact key in the full series; a null key or a time
     * with no sample gives "--". PI goes through Utils.piAvgString, and the others are printed
     * with no decimals, so 97.6 becomes "98".
     */
    private String intersectionValue(int chartIndex) {
        TimeSeries timeSeries = timeSerieses[chartIndex];
        SortedMap<Double, Double> dataSource = timeSeries.getRange(timeSeries.getMinX(), timeSeries.getMaxX(), true);
        Double key = getIntersectionPoint(chartIndex);
        String s = null;
        if (key != null) {
            if (dataSource.get(key) != null) {
                double val = dataSource.get(key);
                if (chartIndex == INDEX_PI) {
                    s = Utils.piAvgString((float) val);
                } else {
                    s = String.format("%.0f", val);
                }

            } else {
                s = "--";
            }
        } else {
            s = "--";
        }
        return s;
    }

    /**
     * Converts the line's fraction of the width to a time on this chart's visible axis and snaps
     * it to the nearest sample.
     */
    private Double getIntersectionPoint(int chartIndex) {
        // three days
        double index_offset = 3 * 24 * 60 * oneMinute;
        double xMin = rendererSet[chartIndex].getXAxisMin();
        double xMax = rendererSet[chartIndex].getXAxisMax();
        // With xMin 0, xMax 1000 and position 0.25, for example, xline is 250.
        double xline = xMin + (xMax - xMin) * mCurrentLinePosition;
        TimeSeries timeSeries = timeSerieses[chartIndex];
        Double key = null;
        // Snapping applies only when the line falls between the first and last sample times; the
        // offset passed is three days, or 259,200,000 ms.
        if ((xline >= timeSeries.getMinX()) && xline <= timeSeries.getMaxX()) {
            // Find the closest key
            SortedMap<Double, Double> dataSource = timeSeries.getRange(
                    timeSeries.getMinX(), timeSeries.getMaxX(), true);
            key = getClosestKey(xline,
                    new TreeMap<Double, Double>(dataSource), index_offset);
        } else {
            // For the case that there is only 1 datapoint
            if (timeSeries.getItemCount() == 1) {
                // Outside the data with a single sample, the line still reads that sample.
                key = timeSeries.getX(0);
            } else {
                // Outside the data range the raw line time is returned, so intersectionValue finds no
                // exact key and shows "--". printCurrentData still dates the header from this
                // value.
                key = xline;
            }
        }
        return key;
    }

    /**
     * Get closest key (an offset of -1 disables the distance limit)
     */
    private Double getClosestKey(Double key, TreeMap<Double, Double> map,
                                 Double offset) {

        // Finds the entries at or below and at or above the key; TreeMap's floorEntry and
        // ceilingEntry need API level 9, so older systems use the linear scans below.
        Map.Entry<Double, Double> low = null;
        Map.Entry<Double, Double> high = null;

        Double res = null;
        if (Build.VERSION.SDK_INT >= 9) {
            low = map.floorEntry(key);
            high = map.ceilingEntry(key);
        } else {
            low = myFloorEntry(map, key);
            high = myCeilingEntry(map, key);
        }
        if (low != null && high != null) {
            // With neighbours on both sides the nearer key wins and a tie goes to the higher one;
            // with keys 100 and 200, key 140 gives 100 and key 150 gives 200.
            if (Math.abs(key - low.getKey()) < Math.abs(key - high.getKey())) {
                res = low.getKey();
            } else {
                res = high.getKey();
            }
        } else if (low != null || high != null) {
            if (low != null) {
                res = low.getValue();
            } else {
                res = high.getValue();
            }
        } else {
            res = null;
        }
        // An offset of -1 turns off the distance check. Otherwise a match farther than the offset
        // from the line gives -1, which is not a series key, so intersectionValue shows "--".
        if (offset != -1 && Math.abs(res - key) > offset) {
            res = (double) -1;
        }
        return res;
    }

    /**
     * Linear equivalent of floorEntry: walks the keys in ascending order, keeps the last one not
     * above key and stops at the first larger one, giving null if every key is larger.
     */
    private Map.Entry<Double, Double> myFloorEntry(TreeMap<Double, Double> treemap,
                                               Double key) {
        Iterator<Map.Entry<Double, Double>> iterator = treemap.entrySet()
                .iterator();
        Map.Entry<Double, Double> result = null;

        while (iterator.hasNext()) {
            Map.Entry<Double, Double> pairs = iterator.next();
            if (pairs.getKey() <= key) {
                result = pairs;
            } else {
                return result;
            }
        }
        return result;
    }

    /**
     * Linear equivalent of ceilingEntry: returns the first entry in ascending order whose key is
     * not below key, or null if all keys are smaller.
     */
    private Map.Entry<Double, Double> myCeilingEntry(TreeMap<Double, Double> treemap,
                                                 Double key) {
        Iterator<Map.Entry<Double, Double>> iterator = treemap.entrySet()
                .iterator();
        Map.Entry<Double, Double> result = null;

        while (iterator.hasNext()) {
            Map.Entry<Double, Double> pairs = iterator.next();
            if (pairs.getKey() >= key) {
                result = pairs;
                return result;
            }
        }
        return null;
    }

    /**
     * Builds one chart's series from the session's samples, using each sample's date as x, and
     * fits that chart's axes to them.
     */
    private TimeSeries createDataSeries(int plotIndex) {

        TimeSeries series = new TimeSeries(
                rendererSet[plotIndex].getChartTitle());
        List<OximeterData> oximDatas = dp.getOximeterDatas();
        Log.d("OximSession", "size OximData: " + oximDatas.size());
        for (int i = 0; i < oximDatas.size(); i++) {
            OximeterData od = oximDatas.get(i);
            // plotIndex follows INDEX_SPO2, INDEX_BPM and INDEX_PI; any other value leaves the
            // series empty.
            switch (plotIndex) {
                case 0: // Spo2
                    series.add(od.getDateCreate(), od.getSpo2());
                    break;
                case 1: // Bpm
                    series.add(od.getDateCreate(), od.getBpm());
                    break;
                case 2: // Pi
                    series.add(od.getDateCreate(), od.getPi());
                    break;
            }
        }

        // An empty session keeps the defaults from setChartLook (y from 60 to 100, x from 0 to 50)
        // and gets no pan or zoom limits.
        if (series.getItemCount() > 0) {
            // Adjust the range of axis
            double xMax = series.getMaxX();
            double xMin = series.getMinX();
            double yMax = series.getMaxY();
            double yMin = series.getMinY();
            // Provide some padding for x-axis and y-axis
            double paddingX = (xMax - xMin) * PADDING_RATIO_X;
            double paddingY = (yMax - yMin) * PADDING_RATIO_Y;
            paddingY = paddingY > MIN_PADDING ? paddingY : MIN_PADDING;
            paddingX = paddingX > MIN_PADDING ? paddingX : MIN_PADDING;
            rendererSet[plotIndex].setYAxisMax(yMax + paddingY);
            rendererSet[plotIndex].setYAxisMin(yMin - paddingY);
            rendererSet[plotIndex].setXAxisMax(xMax + paddingX);
            rendererSet[plotIndex].setXAxisMin(xMin - paddingX);
            // Zooming in stops at an x window one second wide.
            rendererSet[plotIndex].setZoomInLimitX(oneSecond);

            // Set range limits
            // Set pan limits by setting the same limit as initial
            rendererSet[plotIndex].setZoomLimits(new double[] {
                    xMin - paddingX, xMax + paddingX, yMin - paddingY,
            yMax + paddingY });
            // Zoom and pan limits both equal the initial padded window, so the user cannot scroll
            // or zoom out beyond the data plus its padding.
            rendererSet[plotIndex].setPanLimits(new double[] {
                    xMin - paddingX, xMax + paddingX, yMin - paddingY,
            yMax + paddingY });
        }
        return series;

    }

    /**
     * Styles one renderer with a transparent background, axes and grid, black labels, no legend,
     * and pan and zoom on the x axis only; the axis ranges are placeholders until createDataSeries
     * sets real ones.
     */
    private void setChartLook(int plotIndex) {
        XYMultipleSeriesRenderer mRenderer = rendererSet[plotIndex];
        mRenderer.setApplyBackgroundColor(true);
        mRenderer.setBackgroundColor(Color.TRANSPARENT);
        mRenderer.setLabelsTextSize(25);
        mRenderer.setShowLegend(false);
        mRenderer.setXLabelsColor(Color.BLACK);
        mRenderer.setLabelsColor(Color.BLACK);
        mRenderer.setAxesColor(Color.TRANSPARENT);
        mRenderer.setAxisTitleTextSize(35);
        mRenderer.setYLabelsColor(0, Color.BLACK);
        mRenderer.setFitLegend(false);
        mRenderer.setGridColor(Color.TRANSPARENT);
        mRenderer.setPanEnabled(true, false);
        mRenderer.setPointSize(1.0f);
        mRenderer.setMargins(new int[] {0,0,0,0});
        mRenderer.setYLabelsPadding(-30);
        mRenderer.setMarginsColor(Color.WHITE);
        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setZoomEnabled(true, false);
        mRenderer.setBarSpacing(10);
        mRenderer.setShowGrid(false);
        mRenderer.setShowLegend(false);
        mRenderer.setYAxisMax(100);
        mRenderer.setYAxisMin(60);
        mRenderer.setXAxisMax(50);
        mRenderer.setXAxisMin(0);

        // The SpO2 and pulse charts hide their x labels and pull their bottom margin in by 40, so
        // only the PI chart shows times.
        if (plotIndex < INDEX_PI) {
            mRenderer.setXLabels(0);
            mRenderer.setMargins(new int[] {0,0,-40,0});
        }

        // One series renderer per chart, matching the single series added in createOximGraph.
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(getResources().getColor(lineColorSet[plotIndex]));
        r.setLineWidth(5);
        mRenderer.addSeriesRenderer(r);
    }

    /**
     * Keeps the three charts' x ranges equal after a zoom on any of them.
     */
    private class CustomZoomListener implements ZoomListener {

        private int chartIndex;

        public CustomZoomListener(int chartIndex) {
            super();
            this.chartIndex = chartIndex;
        }

        @Override
        public void zoomApplied(ZoomEvent e) {
            // Make the zoom of 3 charts synchronized
            double xMax = rendererSet[chartIndex].getXAxisMax();
            double xMin = rendererSet[chartIndex].getXAxisMin();
            for (int i = 0; i < NUM_OF_PLOT; i++) {
                if (i != chartIndex) {
                    rendererSet[i].setXAxisMax(xMax);
                    rendererSet[i].setXAxisMin(xMin);
                    chartViews[i].repaint();
                }

                // 設定X軸時間的刻度
                if (i==INDEX_PI){
                    charts[i].setDateFormat(dateFormatByLength(xMax-xMin));
                }
            }
            printCurrentData();
        }

        @Override
        public void zoomReset() {
            // Same as above
            double xMax = rendererSet[chartIndex].getXAxisMax();
            double xMin = rendererSet[chartIndex].getXAxisMin();
            for (int i = 0; i < NUM_OF_PLOT; i++) {
                if (i != chartIndex) {
                    rendererSet[i].setXAxisMax(xMax);
                    rendererSet[i].setXAxisMin(xMin);
                    chartViews[i].repaint();
                }
            }
        }
    }

    /**
     * Copies a panned chart's x range to the other two and refreshes the readouts, so the line
     * reads the same time on all charts.
     */
    private class CustomPanListener implements PanListener {
        private int chartIndex;

        public CustomPanListener(int chartIndex) {
            super();
            this.chartIndex = chartIndex;
        }

        // Synchronized the pan of charts
        @Override
        public void panApplied() {
            double xMax = rendererSet[chartIndex].getXAxisMax();
            double xMin = rendererSet[chartIndex].getXAxisMin();
            for (int i = 0; i < NUM_OF_PLOT; i++) {
                if (i != chartIndex) {
                    rendererSet[i].setXAxisMax(xMax);
                    rendererSet[i].setXAxisMin(xMin);
                    chartViews[i].repaint();
                }
            }
            printCurrentData();
        }
    }

    private String dateFormatByLength(double rangeXAxis){
        String str;
        // Seconds are shown once the visible span is under 3.5 minutes (210000 ms); 3 minutes, for
        // example, gives HH:mm:ss and 5 minutes gives HH:mm.
        if (rangeXAxis<oneMinute*3.5){
            str = "HH:mm:ss";
        } else {
            str="HH:mm";
        }

        return str;
    }

    /**
     * load previous oximetry and update corresponding charts
     */
    private View.OnClickListener prevOximListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Order matters here: next_dp takes the current session before dp is overwritten, and
            // the new prev_dp is searched from the updated currentId.
            currentId = getOximDataPrevId(currentId);
            next_dp = dp;
            dp = prev_dp;
            prev_dp = getOximDataPrev(currentId);
            createOximGraph(getView(), datasource, currentId, dp, prev_dp, next_dp);
        }
    };

    /**
     * load next oximetry and update corresponding charts
     */
    private View.OnClickListener nextOximListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Mirror of the previous listener: prev_dp takes the current session first, then the
            // next one is searched from the new index.
            currentId = getOximDataNextId(currentId);
            prev_dp = dp;
            dp = next_dp;
            next_dp = getOximDataNext(currentId);
            createOximGraph(getView(), datasource, currentId, dp, prev_dp, next_dp);
        }
    };

    /**
     * Fetch the previous dataPoint if possible
     * @param id    current id
     * @return      previous data point
     */
    private DataPoint getOximDataPrev(int id) {
        // Walks backwards from id, skipping id itself, and returns the first non-null entry with a
        // positive PI average, or null once it runs past index 0. For id 3 with index 2 at PI 0
        // and index 1 at 1.2, it returns the entry at index 1.
        DataPoint previous = null;
        for(int i = id; i<=id;i--) {
            if(i!=id) {
                if(i<0)
                    break;
                DataPoint dp = datasource.get(i);
                if(dp!=null && dp.getPiAvg()>0) {
                    previous = datasource.get(i);
                    break;
                }
            }
        }
        return previous;
    }

    /**
     * Fetch the next dataPoint if possible
     * @param id    current id
     * @return      next data point
     */
    private DataPoint getOximDataNext(int id) {
        // Walks forwards from the entry after id and returns the first non-null entry with a
        // positive PI average, or null at the end of the list.
        DataPoint next = null;
        for(int i = id; i<datasource.size();i++) {
            if(i!=id) {
                if(i>=datasource.size())
                    break;
                DataPoint dp = datasource.get(i);
                if(dp!=null && dp.getPiAvg()>0) {
                    next = datasource.get(i);
                    break;
                }
            }
        }
        return next;
    }

    /**
     * Fetch the previous dataPoint id if possible
     * @param id    current id
     * @return      previous id
     */
    private int getOximDataPrevId(int id) {
        // The same backward scan as getOximDataPrev, but it returns the index instead, or -1 when
        // no entry qualifies.
        for(int i = id; i<=id;i--) {
            if(i!=id) {
                if(i<0)
                    break;
                DataPoint dp = datasource.get(i);
                if (dp != null && dp.getPiAvg() > 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Fetch the next dataPoint id if possible
     * @param id    current id
     * @return      next id
     */
    private int getOximDataNextId(int id) {
        // Forward counterpart that returns the index of the next entry with a positive PI average,
        // or -1 when none is found.
        for(int i = id; i<datasource.size();i++) {
            if(i!=id) {
                if(i>=datasource.size())
                    break;
                DataPoint dp = datasource.get(i);
                if (dp != null && dp.getPiAvg() > 0) {
                    return i;
                }
            }
        }
        return -1;
    }
}
