/*
 * Shows a text field and Done button pinned to the screen bottom as native text entry for a Unity
 * scene. The constructor copies options from a Bundle, onCreate builds the views and window flags,
 * and a delayed task then raises the soft keyboard. The Done button and the input method's Done
 * action send the text to the named object as SendMobileKeyboardMessage and dismiss the dialog.
 * Back sends CancelMobileKeyboardMessage and dismisses; an outside tap cancels, which the cancel
 * listener reports.
 */
package com.evvolia.rush;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class CustomDialogKeyboard extends Dialog implements TextView.OnEditorActionListener {
	Context ActivityContext;
	
	BackPressEditText mEditText;
	Button mButton;	
	
	String mUnityObjectName;
	String mText;
	boolean mMulitLine;
	boolean mSecue;
	String mHint;
	int     mCharacterLimit;
		
	TouchScreenKeyboardType mKeyboardType;
	
	// Custom Edit OnBackKey Listener
    private BackPressEditText.OnBackPressListener onBackPressListener = new BackPressEditText.OnBackPressListener(){
		@Override
        public void onBackPress() {
			// cancel
			UnitySendMessage("CancelMobileKeyboardMessage", "");
			// dismiss, unlike cancel, does not fire the cancel listener set in onCreate, so Unity
			// gets a single cancel message.
			CustomDialogKeyboard.this.dismiss();
        }
    };
	
    /**
     * Missing keys fall back to KeyboardType 0, MultiLine and Secue false, CharacterLimit 0, and
     * null for the three strings.
     */
    public CustomDialogKeyboard(Context ctx, Bundle param) {
		super(ctx);
		ActivityContext = ctx;

		mUnityObjectName = param.getString("UnityObjectName");
		mText            = param.getString("Text");
		// Written to a static field of TouchScreenKeyboardType rather than to this instance, so
		// every dialog shares the value last written.
		TouchScreenKeyboardType.value = param.getInt("KeyboardType",0); 
		mMulitLine       = param.getBoolean("MultiLine",false);
		mSecue           = param.getBoolean("Secue",false);
		mHint            = param.getString("Hint");
		mCharacterLimit  = param.getInt("CharacterLimit",0);  
	}
	
    void LogD(String tag, String msg) {
	}

    void UnitySendMessage(String methodName, String param) {
		UnityPlayer.UnitySendMessage(mUnityObjectName, methodName, param);
	}
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
 
        super.onCreate(savedInstanceState);
        
		// An outside tap cancels the dialog, which runs the listener below and sends the cancel
		// message.
		setCanceledOnTouchOutside(true);
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				UnitySendMessage("CancelMobileKeyboardMessage", "");
			}
		});
		
        // Must run before setContentView below, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window win = this.getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Clearing the dim keeps the scene behind the dialog visible at full brightness.
        win.clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        buttonParam.gravity         = Gravity.BOTTOM|Gravity.RIGHT;
        // Weight 0 keeps the button at its natural width, while the edit field, with weight 1,
        // takes the rest of the row.
        buttonParam.weight          = 0;
        
        mButton = new Button(getContext());
        mButton.setLayoutParams(buttonParam);
        mButton.setText("Done");
        mButton.setSingleLine(true);
        
        View.OnClickListener doneClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	String str = mEditText.getText().toString();
            	UnitySendMessage("SendMobileKeyboardMessage", str);
            	CustomDialogKeyboard.this.dismiss();
            }
         };
         
        mButton.setOnClickListener(doneClickListener);
        
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        
        LinearLayout.LayoutParams editParam   = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        editParam.weight = 1;
        mEditText = new BackPressEditText(getContext());
        mEditText.setLayoutParams(editParam);        
        mEditText.requestFocus();
        
        LogD("SendMobile","objName : " + mUnityObjectName + " mText : " + mText + " mMulitLine : " + mMulitLine + " mSecue : " + mSecue + " mHint : " + mHint);
        
        mEditText.setHint(mHint);
        mEditText.setText(mText);       
        
        // Together with selectAll below, this starts the preset text selected, so the first
        // keystroke replaces it.
        mEditText.setSelectAllOnFocus(true); 
        mEditText.setInputType(InputType.TYPE_TEXT_VARIATION_NORMAL|TouchScreenKeyboardType.getType()|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mEditText.setSingleLine(!mMulitLine);
        if(mSecue)
        {
        	// This replaces the whole input type, so for secure fields the keyboard type and
        	// no-suggestions flag set above no longer apply.
        	mEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        	mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());        	
        }
    
        // 0 means no limit; a limit of 10 installs a filter that rejects input beyond 10
        // characters. setFilters replaces any existing filters.
        if (mCharacterLimit != 0) {
        	InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(mCharacterLimit);
            mEditText.setFilters(filters);
        }
        
        // Stops the input method from taking the whole screen, typically in landscape, so the
        // field stays visible.
        mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        
        mEditText.selectAll();
        
        mEditText.setOnEditorActionListener(this);
        
        mEditText.setOnBackPressListener(onBackPressListener);
      
       layout.addView(mEditText);
       layout.addView(mButton);
  
       setContentView(layout); 
       
       win.setGravity(Gravity.BOTTOM);
       
       // show the soft keyboard once the dialog is laid out
       new Handler().postDelayed(new Runnable() {
           @Override
           public void run() {
        	   // Runs 200 ms later on the thread that ran onCreate; onKeyboard shows the input
        	   // method for the focused view, which is the edit field focused earlier.
        	   onKeyboard();           	
           }
       }, 200L);
    }
	
	@Override  
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
		int ID = v.getId();
		
		// Only actions from this field are handled; on IME_ACTION_DONE the text is sent the same
		// way the Done button sends it.
		if (ID == mEditText.getId()) {
			LogD("CustomDialog","any key input");
			// Returning false leaves the default handling in place for every action.
			if(actionId == EditorInfo.IME_ACTION_DONE) {
		    	UnitySendMessage("SendMobileKeyboardMessage", mEditText.getText().toString());
		    	CustomDialogKeyboard.this.dismiss();
			}
		}
		
	    return false;  
	}  
	
	void onKeyboard() {
                     InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                     mgr.showSoftInput(getCurrentFocus(), 0); 
	}
	
	/**
	 * Runs on each focus gain and loss, after onCreate has created both views, and resets the edit
	 * field's width from the display width and the button's layout width.
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
      ViewGroup.LayoutParams lp = mButton.getLayoutParams();
      ViewGroup.LayoutParams editLp = mEditText.getLayoutParams();
      int allWidth =size.x;
      int buttonWidth = lp.width;
      
      
      
      editLp.width = allWidth - buttonWidth;
      
      mEditText.setLayoutParams(editLp);
    }
}
