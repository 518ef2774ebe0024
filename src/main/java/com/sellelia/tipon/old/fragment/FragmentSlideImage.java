/*
 * Shows one page of a text slider: a text and its position arrive as fragment arguments, and the
 * position selects which words of the text are set bold over a regular typeface. newInstance packs
 * the arguments, onCreate reads them, and onViewCreated applies the styled text. If the host
 * activity implements OnPageSlider, each onResume reports onPageSlider(true) to it.
 */
package com.sellelia.tipon.old.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.listener.OnPageSlider;
import com.sellelia.tipon.old.utils.typeface.CustomTypefaceSpan;
import com.sellelia.tipon.old.utils.typeface.TypeFace;

public class FragmentSlideImage extends Fragment{

    private TextView textView;
    private String text;
    private OnPageSlider onPageSlider;
    /**
     * Stays 0 when no arguments were given, which selects the case 0 styling.
     */
    int pos;

    /**
     * Values go into the arguments Bundle so they survive the fragment being recreated by the
     * framework.
     */
    public static FragmentSlideImage newInstance(String s, int pos){
        Bundle b = new Bundle();
        b.putString("text", s);
        b.putInt("pos", pos);
        FragmentSlideImage f = new FragmentSlideImage();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is optional: a host that does not implement OnPageSlider leaves it null,
        // and onResume checks for that.
        try{
            onPageSlider = (OnPageSlider) activity;
        }catch(Exception e){
            onPageSlider = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, text stays null and pos stays 0.
        if(getArguments() != null){
            Bundle args = getArguments();
            text = args.getString("text");
            pos = args.getInt("pos");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.old_item_viewpager_splash, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textView = (TextView) view.findViewById(R.id.tv_background_row_viewpager);
        textView.setText(setSpannableString(pos, text));
        // Sets the text to full opacity whatever value the layout gave it.
        textView.setAlpha(1);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(onPageSlider != null){
            onPageSlider.onPageSlider(true);
        }
    }

    /**
     * pos 0 to 3 chooses the set of words to bold; any other value returns the text without spans.
     * Each word is found by its first indexOf, so every word of the chosen case must occur in s,
     * or setSpan gets a negative start.
     */
    private SpannableString setSpannableString(int pos, String s) {
        SpannableString style = new SpannableString(s);
        switch (pos){
            case 0:
                String cc = getString(R.string.chat_slider);
                // Example: with the chat word at index 10, bold covers 0 to 9, regular covers 9 to
                // the end, and bold covers 10 to 10 plus the word's length. The one character just
                // before the chat word is left regular.
                int chat = s.indexOf(cc), chatEnd = chat + cc.length();
                String ss = getString(R.string.secure_slider);
                int secure = s.indexOf(ss), secureEnd = secure + ss.length();
                // The regular span starts at chat - 1 and runs to the end. It is set first, as in
                // the other cases, so that the chat and secure bold spans drawn after it win.
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoRegular), chat - 1, s.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), 0, chat - 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), chat, chatEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), secure, secureEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                break;
            case 1:
                String sn = getString(R.string.snaps_slider);
                int snap = s.indexOf(sn), snapEnd = snap + sn.length();
                String pp = getString(R.string.photos_slider);
                int photos = s.indexOf(pp), photosEnd = photos + pp.length();
                String vv = getString(R.string.video_slider);
                int video = s.indexOf(vv), videoEnd = video + vv.length();
                String aa = getString(R.string.audio_slider);
                int audio = s.indexOf(aa), audioEnd = audio + aa.length();
                String sl = getString(R.string.sell_slider);
                int sell = s.indexOf(sl), sellEnd = sell + sl.length();
                // Each case sets the regular span before the bold ones: a span set later is drawn
                // over it. Keep this order when editing.
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoRegular), 0, s.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), snap, snapEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), photos, photosEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), video, videoEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), audio, audioEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), sell, sellEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case 2:
                // The text is regular overall, with the destroy and share words bold.
                String dd = getString(R.string.destroy_slider);
                int destroy = s.indexOf(dd), destroyEnd = destroy + dd.length();
                String cp = getString(R.string.share_slider);
                int share = s.indexOf(cp), shareEnd = share + cp.length();
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoRegular), 0, s.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), destroy, destroyEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), share, shareEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
            case 3:
                // The text is regular overall, with the broadcast, event and tokens words bold.
                String br = getString(R.string.broadcast_slider);
                int broadcast = s.indexOf(br), broadcastEnd = broadcast + br.length();
                String ev = getString(R.string.event_slider);
                int event = s.indexOf(ev), eventEnd = event + ev.length();
                String tk = getString(R.string.tokens_slider);
                int tokens = s.indexOf(tk), tokensEnd = tokens + tk.length();
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoRegular), 0, s.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), broadcast, broadcastEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), event, eventEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                style.setSpan(new CustomTypefaceSpan("", TypeFace.tfRobotoBold), tokens, tokensEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                break;
        }
        return style;
    }

}
