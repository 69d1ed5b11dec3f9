/*
 * Shows a banner ad over a RelativeLayout, driven by a per-frame state word that packs visibility
 * and alignment. The game side calls update each frame. updateInternal compares that state with
 * the previous one and, when the layout must change or the banner is shown, posts an AdMobTask to
 * the UI thread with the margins copied at that moment. On the UI thread, updateOnUIThread builds
 * the container and AdView when first needed, applies layout params and visibility, and requests a
 * new ad whenever a countdown fed by the frame steps drops below zero. Init must precede onCreate,
 * and onDestroy clears both.
 */
package com.fenvimex.admob;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.fenvimex.jlengine.DebugTrace;

public class AdMobManager implements AdListener {

    /**
     * Starting value of the countdown between ad requests, in the units of the fTimeStep values
     * passed to update.
     */
    private final static  float DEFAULT_AD_INTERVAL=30.0f;
    private final static int TASK_TYPE_SHOW = 1;
    private final static int TASK_TYPE_HIDE = 2;
    private final static int TASK_TYPE_NEW_AD_REQUEST = 3;

    /**
     * Layout of the state word: bit 0 shows the banner, bits 1-2 hold the vertical alignment and
     * bits 3-4 the horizontal alignment. For example 0x15 has bit 0 set, (0x15 & 0x06) >> 1 = 2
     * (bottom) and (0x15 & 0x18) >> 3 = 2 (right).
     */
    private final static int STYLE_FLG_NONE = 0x00;
    private final static int STYLE_FLG_SHOW_MASK = 0x01;
    private final static int STYLE_FLG_SHOW = STYLE_FLG_NONE | STYLE_FLG_SHOW_MASK;
    private final static int STYLE_FLG_V_ALIGN_MASK = 0x06;
    private final static int STYLE_FLG_V_ALIGN_SHIFT = 1;
    private final static int STYLE_FLG_H_ALIGN_MASK = 0x18;
    private final static int STYLE_FLG_H_ALIGN_SHIFT = 3;

    private final static int VALIGN_TOP    = 0;
    private final static int VALIGN_CENTER = 1;
    private final static int VALIGN_BOTTOM = 2;

    private final static int HALIGN_LEFT   = 0;
    private final static int HALIGN_CENTER = 1;
    private final static int HALIGN_RIGHT  = 2;

    /**
     * Set by Init and read only by the constructor, so a change after onCreate does not reach the
     * live instance.
     */
    private static String s_strAdUnitId;
    /**
     * Live manager between onCreate and onDestroy; the static entry points do nothing while it is
     * null.
     */
    private static AdMobManager s_cInstance;

    private Object m_cSyncLock;
    private Activity m_cActivity;
    private RelativeLayout m_cMainLayout;
    private RelativeLayout m_cAdViewLayout;
    private AdView m_cAdView;
    private String m_strAdUnitId;
    private String[] m_astrTestDevices;
    /**
     * Countdown to the next ad request, touched only on the UI thread; a value below zero makes
     * the next shown frame load an ad.
     */
    private float m_fAdInterval;
    private int   m_nMarginH;
    private int   m_nMarginV;
    /**
     * State word of the previous update call, compared with the new one to detect a change that
     * needs a layout pass.
     */
    private int   m_nStateFlg;
    /**
     * Forces a layout pass and is cleared only after a shown frame has posted one, so a margin
     * change made while hidden is still applied when the banner next appears.
     */
    private boolean m_bModified;


    public static void Init(String strAdUnitId) {
        s_strAdUnitId = strAdUnitId;
    }

    /**
     * Copies the static unit id, so Init must be called first; m_bModified starts true so the
     * first shown frame gets a layout pass.
     */
    private AdMobManager(Activity cActivity, RelativeLayout cMainLayout, String[] astrTestDevices){
        m_cSyncLock=new Object();
        m_cActivity=cActivity;
        m_cMainLayout=cMainLayout;
        m_strAdUnitId=s_strAdUnitId;
        m_astrTestDevices=astrTestDevices;
        m_cAdViewLayout=null;
        m_cAdView=null;
        m_nMarginV=0;
        m_nMarginH=0;
        m_nStateFlg=STYLE_FLG_NONE;
        m_bModified=true;
    }

    /**
     * Replaces any earlier instance without destroying that instance's view; the activity and
     * layout given here host every view built later.
     */
    public static synchronized void onCreate(Activity cActivity, RelativeLayout cMainLayout, String[] astrTestDevices){
        s_cInstance=new AdMobManager(cActivity, cMainLayout, astrTestDevices);
    }

    public static synchronized void onDestroy(){
        // The banner's ad view is released with the activity.
        if (s_cInstance!=null && s_cInstance.m_cAdView!=null) {
            s_cInstance.m_cAdView.destroy();
        }
        s_cInstance=null;
        // The unit id is cleared too, so Init must be called again before the next onCreate.
        s_strAdUnitId=null;
    }

    public static void update(float fTimeStep, int nStateFlg){
        // Read once: onDestroy on the UI thread may clear the instance between a check and a call.
        AdMobManager cInstance=s_cInstance;
        if (cInstance!=null) {
            cInstance.updateInternal(fTimeStep, nStateFlg);
        }
    }

    /**
     * Margins are pixel values for RelativeLayout and apply only on the sides the banner is
     * anchored to.
     */
    public static void setMargins(int nMarginV, int nMarginH){
        AdMobManager cInstance=s_cInstance;
        if (cInstance!=null) {
            cInstance.setMarginsInternal(nMarginV, nMarginH);
        }
    }

    /**
     * Runs on the caller's thread; the new margins reach the UI thread only through the next
     * AdMobTask, which copies them when built.
     */
    private void setMarginsInternal(int nMarginV, int nMarginH){
        m_nMarginV=nMarginV;
        m_nMarginH=nMarginH;
        m_bModified=true;
    }

    /**
     * All listener callbacks are empty, so load results change no state here and the countdown
     * alone drives new requests.
     */
    @Override
    public void onDismissScreen(Ad cAd) {
    }

    @Override
    public void onFailedToReceiveAd(Ad cAd, AdRequest.ErrorCode eErrorCode) {
    }

    @Override
    public void onLeaveApplication(Ad cAd) {
    }

    @Override
    public void onPresentScreen(Ad cAd) {
    }

    @Override
    public void onReceiveAd(Ad cAd) {
    }

    /**
     * Carries one frame's update to the UI thread. The margins are copied in the constructor on
     * the posting thread, so a setMargins call after posting does not alter a task already queued.
     */
    private final class AdMobTask implements Runnable {
        private AdMobManager m_manager;
        float m_fTimeStep;
        int   m_nStateFlg;
        int   m_nMarginH;
        int   m_nMarginV;
        boolean m_bUpdateLayout;


        AdMobTask(AdMobManager manager, float fStep, int nState, boolean bUpdateLayout) {
            m_manager=manager;
            m_fTimeStep=fStep;
            m_nStateFlg=nState;
            m_nMarginH=manager.m_nMarginH;
            m_nMarginV=manager.m_nMarginV;
            m_bUpdateLayout=bUpdateLayout;
        }

        @Override
        public void run() {
            m_manager.updateOnUIThread(m_fTimeStep, m_nStateFlg, m_nMarginH, m_nMarginV, m_bUpdateLayout);
        }
    }


    /**
     * Builds WRAP_CONTENT params from the alignment bits, with a margin only on the anchored side.
     * For 0x15 (bottom, right) the result has ALIGN_PARENT_BOTTOM and ALIGN_PARENT_RIGHT, right
     * margin nMarginH and bottom margin nMarginV. Centering on either axis adds CENTER_IN_PARENT
     * with no margin on that axis, and a field value of 3 matches no case, leaving that axis with
     * no rule or margin.
     */
    private static RelativeLayout.LayoutParams CreateLayoutParams(int nState, int nMarginH, int nMarginV) {
        RelativeLayout.LayoutParams cLayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int nAlignH=( nState & STYLE_FLG_H_ALIGN_MASK ) >> STYLE_FLG_H_ALIGN_SHIFT;
        int nAlignV=( nState & STYLE_FLG_V_ALIGN_MASK ) >> STYLE_FLG_V_ALIGN_SHIFT;

        int nMarginL, nMarginR, nMarginT, nMarginB;
        nMarginL=nMarginR=nMarginT=nMarginB=0;

        switch (nAlignH) {
        case HALIGN_LEFT :
            cLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            nMarginL=nMarginH;
            break;
        case HALIGN_CENTER :
            cLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            break;
        case HALIGN_RIGHT :
            cLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            nMarginR=nMarginH;
            break;
        }

        switch (nAlignV) {
        case VALIGN_TOP :
            cLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            nMarginT=nMarginV;
            break;
        case VALIGN_CENTER :
            cLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            break;
        case VALIGN_BOTTOM :
            cLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            nMarginB=nMarginV;
            break;
        }

        cLayoutParams.setMargins(nMarginL, nMarginT, nMarginR, nMarginB);

        return cLayoutParams;
    }

    private boolean IsShown(int nState) {
        return ( nState & STYLE_FLG_SHOW_MASK ) == STYLE_FLG_SHOW_MASK;
    }

    /**
     * Runs on the caller's thread once per frame. A task is posted when the state changed, a
     * modification is pending, or the banner is shown; shown frames post every time because the
     * countdown runs on the UI thread. A hidden frame with an unchanged state and nothing pending
     * posts nothing.
     */
    private void updateInternal(float fTimeStep, int nState){
        boolean bUpdateLayout=(m_nStateFlg!=nState || m_bModified);
        if (bUpdateLayout || (IsShown(nState))) {
            if(m_cActivity!=null){
                AdMobTask cAdMobTask=new AdMobTask(this, fTimeStep, nState, bUpdateLayout);
                m_cActivity.runOnUiThread(cAdMobTask);
            }
        }
        // The pending flag is cleared only on a shown frame, so while the banner is hidden with a
        // margin change pending, bUpdateLayout stays true and a hide task is posted each frame.
        if (bUpdateLayout && IsShown(nState)) {
            m_bModified=false;
        }
        m_nStateFlg=nState;
    }

    /**
     * The container starts GONE and is made visible by the layout update of the same frame. On
     * failure the error is logged and m_cAdViewLayout stays null, so creation is retried on the
     * next shown frame.
     */
    private void initializeAdView(int nStateFlg, int nMarginH, int nMarginV) {
        try{
            RelativeLayout cAdViewLayout=new RelativeLayout(m_cActivity);
            cAdViewLayout.setGravity(Gravity.RIGHT);
            RelativeLayout.LayoutParams cLayoutParams=CreateLayoutParams(nStateFlg, nMarginH, nMarginV);
            cAdViewLayout.setLayoutParams(cLayoutParams);
            AdView cAdView=new AdView(m_cActivity, AdSize.BANNER, m_strAdUnitId);
            cAdView.setAdListener(s_cInstance);
            cAdView.setVisibility(View.VISIBLE);
            cAdViewLayout.setVisibility(View.GONE);
            cAdViewLayout.addView(cAdView);
            m_cMainLayout.addView(cAdViewLayout);
            m_cAdViewLayout=cAdViewLayout;
            m_cAdView=cAdView;
            // A value below zero makes updateOnUIThread request an ad in the same call, right
            // after creation.
            m_fAdInterval=-1.0f;
        } catch (Throwable e) {
            DebugTrace.Error("failed to create AdView");
        }
    }

    /**
     * Runs on the UI thread, the only thread that touches the view fields and the countdown. A
     * shown frame creates the view if needed, applies params when bUpdateLayout is set, then
     * either loads an ad or subtracts fTimeStep. With a step of 0.5 after a load, the countdown
     * reaches 0 after 60 shown frames, goes to -0.5 on the 61st, and the 62nd loads, since exactly
     * 0 is not below zero. Hidden frames do not count down.
     */
    private void updateOnUIThread(float fTimeStep, int nState, int nMarginH, int nMarginV, boolean bUpdateLayout) {
        boolean bShow=IsShown(nState);
        if (bShow) {
            if (null==m_cAdViewLayout) {
                initializeAdView(nState, nMarginH, nMarginV);
                // A container made on a retry after a failed frame needs the layout update too.
                bUpdateLayout=true;
            }
            // Checked again because creation may have failed and left the container null.
            if (null!=m_cAdViewLayout && bUpdateLayout) {
                RelativeLayout.LayoutParams cLayoutParams=CreateLayoutParams(nState, nMarginH, nMarginV);
                m_cAdViewLayout.setLayoutParams(cLayoutParams);
                m_cAdViewLayout.setVisibility(View.VISIBLE);
            }
            // If creation failed, m_cAdView stays null and the countdown is not reset, so no
            // request is made until a view exists.
            if (0.0f > m_fAdInterval) {
                if (null!=m_cAdView) {
                    AdRequest cAdRequest=new AdRequest();
                    // A null list adds no test devices, and null entries are skipped.
                    if (m_astrTestDevices!=null) {
                        for (String strTestDevice : m_astrTestDevices) {
                            if (strTestDevice!=null) {
                                cAdRequest.addTestDevice(strTestDevice);
                            }
                        }
                    }
                    m_cAdView.loadAd(cAdRequest);
                    m_fAdInterval=DEFAULT_AD_INTERVAL;
                }
            } else {
                if (null!=m_cAdViewLayout) {
                    m_fAdInterval-=fTimeStep;
                    m_cAdViewLayout.invalidate();
                }
            }
        } else {
            // The container is hidden but kept, so the view and its countdown survive until the
            // banner is shown again.
            if (bUpdateLayout) {
                if(null!=m_cAdViewLayout) {
                    m_cAdViewLayout.setVisibility(View.GONE);
                    m_cAdViewLayout.invalidate();
                }
            }
        }
    }

    private static native boolean InitializeJNI();
    private static native void TerminateJNI();
}
