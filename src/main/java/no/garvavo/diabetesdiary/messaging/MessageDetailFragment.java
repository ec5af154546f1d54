/*
 * Renders one message as HTML in a text view, makes its links clickable and loads its images from
 * their URLs. newInstance stores the message under "message" in the arguments bundle, and onCreate
 * reads it back from there. Images are downloaded synchronously while onCreateView builds the
 * text, which is why onCreate relaxes the StrictMode thread policy.
 */
package no.garvavo.diabetesdiary.messaging;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import no.garvavo.diabetesdiary.R;

public class MessageDetailFragment extends Fragment {
    private Message message;
    private MessageManager messageManager;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
        message = args.getParcelable("message");

        // permitAll lifts the StrictMode checks on the main thread, including network access,
        // which the image getter needs while Html.fromHtml runs in onCreateView.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    public Message getMessage() {
        return this.message;
    }

    /**
     * Formats subject and body of a message for display.
     */
    private String getMessageContent(Message msg) {
        // Fills the formatted string resource with the subject, then the body; the result is
        // parsed as HTML, so markup in either field is rendered.
        return getString(R.string.messaging_message_content, msg.getSubject(), msg.getBody());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        // After inflating, the body view gets the rendered HTML, and LinkMovementMethod makes its
        // links respond to taps.
        RelativeLayout detailView = (RelativeLayout) inflater.inflate(R.layout.message_detail_fragment, container, false);
        ((TextView) detailView.findViewById(R.id.message_body)).setText(
                Html.fromHtml(getMessageContent(message),getImageHTML(), null));
        ((TextView) detailView.findViewById(R.id.message_body)).setMovementMethod(LinkMovementMethod.getInstance());
        return detailView;
    }

    /**
     * Fetches images for message
     */
    public Html.ImageGetter getImageHTML()  {
        Html.ImageGetter imgGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String s) {
                // Opens each image src as a URL stream and decodes it; try-with-resources closes
                // the stream on every path.
                try (InputStream is = new URL(s).openStream()) {
                    Drawable d = Drawable.createFromStream(is, "src name");
                    if (d != null) {
                        // Bounds are set to the image's own size because Html sizes the image from
                        // them. A stream that cannot be read or decoded yields null, so one bad
                        // image does not stop the rest of the message rendering.
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                        return d;
                    }
                    return null;
                } catch (IOException e) {
                    return null;
                }
            }
        };
        return imgGetter;
    }

    public static MessageDetailFragment newInstance(Message msg) {

        MessageDetailFragment f = new MessageDetailFragment();
        Bundle b = new Bundle();
        b.putParcelable("message", msg);

        f.setArguments(b);

        return f;
    }
	
}
