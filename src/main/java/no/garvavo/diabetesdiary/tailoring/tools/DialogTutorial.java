/*
 * Shows a list of image resources one at a time in a dialog, moves to the next image on each tap
 * of the image, and closes after the last one.
 */
package no.garvavo.diabetesdiary.tailoring.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import no.garvavo.diabetesdiary.R;

public class DialogTutorial extends Dialog implements View.OnClickListener{
	private List<Integer> imagesID;
	/**
	 * Starts at -1 so that the constructor's first advance lands on index 0. With a null or empty
	 * list, that first advance already dismisses the dialog.
	 */
	protected int currentImage = -1;
	
	public DialogTutorial(Context context, List<Integer> imagesID, String title) {
		super(context);
		setContentView(R.layout.dialog_tutorial);
		setTitle(title);
		
		this.imagesID = imagesID;
		ImageView iVTutorial = (ImageView) findViewById(R.id.ivtutorial);
		iVTutorial.setOnClickListener(this);
		
		navigateToNextImage();
	}

	public void onClick(View v) {
		navigateToNextImage();
	}

	private void navigateToNextImage() {
		currentImage++;
		if(imagesID == null || currentImage >= imagesID.size()){
			this.dismiss();
		}else{
			((ImageView) findViewById(R.id.ivtutorial)).setImageResource(imagesID.get(currentImage));
		}
	}
}
