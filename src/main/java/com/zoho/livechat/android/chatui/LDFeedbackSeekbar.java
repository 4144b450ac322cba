/*
 * Draws a row of five circular face icons with two text labels under them, and turns taps and
 * drags into a rating from 0 to 5 kept in seekprogress. onMeasure derives the slot size and gap
 * from the measured width and the device orientation. onDraw places every icon from those values
 * and gives the selected one its rating color. onTouchEvent maps the touch x back to a slot index
 * with the inverse of the same formula. Colors and strings are looked up by resource name at run
 * time, and setupPaints fills the paints when the view is attached.
 */
package com.zoho.livechat.android.chatui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.zoho.livechat.android.config.DeviceConfig;
import com.zoho.livechat.android.utils.ResourceUtil;

public class LDFeedbackSeekbar extends SeekBar{
    private Paint seekpaint = new Paint();
    private Paint barpaint = new Paint();
    private Paint textpaint = new Paint();
    private Paint progpaint = new Paint();

    private Paint circlepaint = new Paint();

    private Paint circlestrokepaint = new Paint();
    private Paint linepaint = new Paint();
    private int width = 0;
    private int height = 0;

    /**
     * Selected rating: 0 means none and 1 to 5 pick a face. setSeekBarProgress and setBarPos write
     * it, and onDraw reads it to choose which face gets the rating color.
     */
    private int seekprogress = 0;

    /**
     * Last touch coordinates in view pixels; only x picks the slot, while y is only checked
     * against 0..height.
     */
    private float xcurpos = 0;
    private float ycurpos = 0;

    /**
     * Slot geometry set in onMeasure: sqsize is the per-face unit and padding is the gap added
     * once per earlier face, while sqspace only shrinks sqsize there. Face i starts at sqsize*i +
     * padding*(i-1), so drawing and hit-testing both depend on these values staying consistent.
     */
    private int sqsize = 0;
    private int sqspace = 0;
    private int padding = 0;

    private RectF circleouterBounds = new RectF();
    private RectF circleinnerBounds = new RectF();

    private RectF ovalbounds = new RectF();
    private Paint impaint = new Paint();

    private Context context;


    public LDFeedbackSeekbar(Context context) {
        super(context);
        this.context = context;
        
    }

    public LDFeedbackSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public LDFeedbackSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paint colors come from resources only at attach time, and the invalidate then redraws
        // with them.
        setupPaints();
        invalidate();
    }

    private void setupPaints() {

        // Each color id is resolved by name through ResourceUtil, so these color names must exist
        // in the package that ResourceUtil reports.
        seekpaint.setColor(getResources().getColor(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_seekbar_emptycolor")));
        seekpaint.setStyle(Paint.Style.FILL);
        seekpaint.setAntiAlias(true);
        seekpaint.setStrokeWidth(2);

        barpaint.setAntiAlias((true));

        circlepaint.setColor(getResources().getColor(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_feedbackbgcolor")));
        circlepaint.setStyle(Paint.Style.STROKE);
        circlepaint.setAntiAlias(true);
        // circlepaint is shared by every outline, dot and lower feature; onDraw resets its color,
        // style and width for each shape, so these values are only a starting point.
        circlepaint.setStrokeWidth(dpToPx(2));

        impaint.setColor(getResources().getColor(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_seekbar_imagebgcolor")));
        impaint.setStyle(Paint.Style.FILL);
        impaint.setAntiAlias(true);
        impaint.setStrokeWidth(2);
        impaint.setAntiAlias(true);

        circlestrokepaint.setStyle(Paint.Style.FILL);
        circlestrokepaint.setColor(getResources().getColor(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_rating_emptycolor")));
        circlestrokepaint.setStrokeWidth(dpToPx(2));
        circlestrokepaint.setAntiAlias(true);

        linepaint.setColor(Color.WHITE);
        linepaint.setStyle(Paint.Style.FILL);
        linepaint.setAntiAlias(true);
        linepaint.setStrokeWidth(2);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        synchronized (this) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            width = getMeasuredWidth();
            height = getMeasuredHeight();
            // portrait and landscape use different spacing for the five faces
            if (DeviceConfig.getDeviceWidth() < DeviceConfig.getDeviceHeight()) {
                // Portrait example with width 600 and density 2: sqsize 100, sqspace 33, padding
                // 40, then sqsize = 100-33-4 = 63. Face 1 is centred at 63+31 = 94 and face 2 at
                // 126+40+31 = 197.
                sqsize = width / 6;
                sqspace = sqsize / 3;
                padding = (int) (((double) sqsize) / 2.5);
                sqsize = sqsize - sqspace - dpToPx(2);
            } else {
                // Landscape example with width 1140 and density 2: 200, sqspace 117, padding 142,
                // then sqsize = 200-117-4 = 79, which leaves wider gaps between faces.
                sqsize = (int) (((double) width) / 5.7);
                sqspace = (int) (((double) sqsize) / 1.7);
                padding = (int) (((double) sqsize) / 1.4);
                sqsize = sqsize - sqspace - dpToPx(2);
            }
            
            // After a resize the saved rating is reapplied so progpaint keeps that face's color; a
            // rating of 0 leaves it untouched.
            if (seekprogress > 0) {
                int progres = (sqsize * seekprogress) + (seekprogress - 1) * padding + sqsize / 3;
                setBarPos(progres, seekprogress);
            }
        }
    }

    /**
     * Overrides the base getProgress, so calls through this view return the 0–5 rating instead of
     * the SeekBar's own progress value.
     */
    public int getProgress() {
        return seekprogress;
    }

    /**
     * No range check is done: a value outside 1..5 matches no face, so onDraw draws every outline
     * in the default color. requestLayout and forceLayout make the next layout pass rerun
     * onMeasure, and invalidate schedules the redraw.
     */
    public void setSeekBarProgress(int prog) {
        this.seekprogress = prog;
        requestLayout();
        forceLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Each pass draws one face: an outer circle, two small dots and a lower feature chosen by
        // i. Only face seekprogress gets its rating color.
        for (int i = 1; i <= 5; i++) {
            if (i == seekprogress) {
                circlepaint.setColor(Color.parseColor(getColor(seekprogress)));
            } else {
                circlepaint.setColor(getResources().getColor(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_feedbackbgcolor")));
            }
            // Centre x of face i; the ring is a 22dp circle around it at half height.
            setOuterCirclePosition((sqsize * i) + (padding * (i - 1)) + (sqsize / 2));
            circlepaint.setStyle(Paint.Style.STROKE);
            circlepaint.setStrokeWidth(dpToPx(2));
            // A start of 360 with a sweep of 360 draws the whole oval.
            canvas.drawArc(circleouterBounds, 360, 360, false, circlepaint);
            // The two dots sit 3/7 and 13/20 of sqsize into the slot. Each is a 1dp box 4 to 5dp
            // above centre, which the 2dp stroke turns into a dot.
            setInnerCirclePosition((sqsize * i) + (padding * (i - 1)) + (sqsize * 3 / 7));
            circlepaint.setStyle(Paint.Style.STROKE);
            circlepaint.setStrokeWidth(dpToPx(2));
            canvas.drawArc(circleinnerBounds, 360, 360, false, circlepaint);
            setInnerCirclePosition((sqsize * i) + (padding * (i - 1)) + (sqsize * 13 / 20));
            circlepaint.setStyle(Paint.Style.STROKE);
            circlepaint.setStrokeWidth(dpToPx(2));
            canvas.drawArc(circleinnerBounds, 360, 360, false, circlepaint);

            // i picks the lower feature: a level line for 3, a line rising to the right for 2,
            // arcs for 1 and 4, and a filled half oval for 5.
            if (i == 3) {

                canvas.drawLine((sqsize * i) + (padding * (i - 1)) + (sqsize * 3 / 7), (height / 2) + dpToPx(3), (sqsize * i) + (padding * (i - 1)) + (sqsize * 10 / 17), (height / 2) + dpToPx(3), circlepaint);

            } else if (i == 2) {

                canvas.drawLine((sqsize * i) + (padding * (i - 1)) + (sqsize * 3 / 7), (height / 2) + dpToPx(5), (sqsize * i) + (padding * (i - 1)) + (sqsize * 10 / 17), (height / 2) + dpToPx(3), circlepaint);


            } else if (i == 1) {

                setArcBounds((sqsize * i) + (padding * (i - 1)) + (sqsize * 5 / 13), height - dpToPx(79), (sqsize * i) + (padding * (i - 1)) + (sqsize * 12 / 19), height - dpToPx(73));
                setArcBounds((sqsize * i) + (padding * (i - 1)) + (sqsize * 5 / 13), (height / 2) + dpToPx(2), (sqsize * i) + (padding * (i - 1)) + (sqsize * 12 / 19), (height / 2) + dpToPx(8));

                circlepaint.setStyle(Paint.Style.STROKE);
                circlepaint.setStrokeWidth(dpToPx(2));
                // Start -170 with sweep 160 traces the top of a small oval just below centre, so
                // the curve bulges upward.
                canvas.drawArc(ovalbounds, -170, 160, false, circlepaint);

            } else if (i == 4) {

                setArcBounds((sqsize * i) + (padding * (i - 1)) + (sqsize * 5 / 13), (height / 2) - dpToPx(2), (sqsize * i) + (padding * (i - 1)) + (sqsize * 12 / 19), (height / 2) + dpToPx(5));
                circlepaint.setStyle(Paint.Style.STROKE);
                circlepaint.setStrokeWidth(dpToPx(3));
                // A negative sweep runs counter-clockwise from the left point, covering the lower
                // part of the oval, drawn here with a 3dp stroke.
                canvas.drawArc(ovalbounds, -180, -170, false, circlepaint);

            } else if (i == 5) {

                setArcBounds((sqsize * i) + (padding * (i - 1)) + (sqsize * 6 / 20), (height / 2) - dpToPx(7), (sqsize * i) + (padding * (i - 1)) + (sqsize * 15 / 21), (height / 2) + dpToPx(7));
                circlepaint.setStyle(Paint.Style.FILL);
                circlepaint.setStrokeWidth(dpToPx(2));
                // With useCenter true and FILL, sweep -180 from the left fills the lower half of a
                // 14dp-tall oval. The next arc overlays a lighter #f2f2f2 half oval that covers
                // its upper part.
                canvas.drawArc(ovalbounds, -180, -180, true, circlepaint);

                circlestrokepaint.setColor(Color.parseColor("#f2f2f2"));
                setArcBounds((sqsize * i) + (padding * (i - 1)) + (sqsize * 6 / 18), (height / 2) - dpToPx(7), (sqsize * i) + (padding * (i - 1)) + (sqsize * 14 / 21), (height / 2) + dpToPx(3));
                canvas.drawArc(ovalbounds, -180, -180, true, circlestrokepaint);

            }
        }

        textpaint.setStyle(Paint.Style.FILL);
        textpaint.setColor(Color.parseColor("#444444"));
        textpaint.setTextSize(dpToPx(14));
        // Both labels sit 35dp below centre; the first starts just past the first slot's left
        // edge, the second at seven slot units minus a third. The strings are read through
        // DeviceConfig's context.
        canvas.drawText(DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_ratingdialog_poor")), sqsize + dpToPx(4), (height / 2) + dpToPx(35), textpaint);
        canvas.drawText(DeviceConfig.getContext().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "string", "livechat_ratingdialog_excellent")), (sqsize * 7) - (sqsize * 1 / 3) - dpToPx(2), (height / 2) + dpToPx(35), textpaint);

        // Reapplies the selected face's color to progpaint on every draw.
        if (seekprogress > 0) {
            int progres = (sqsize * seekprogress) + (seekprogress - 1) * padding + sqsize / 3;
            setBarPos(progres, seekprogress);
        }
    }

    /**
     * Records the selection and gives progpaint that rating's color; selected 0 clears the rating
     * and gets the empty color from getColor.
     */
    private void setBarPos(int prog, int selected) {
        seekprogress = selected;
        progpaint.setColor(Color.parseColor(getColor(selected)));
        progpaint.setStyle(Paint.Style.FILL);
        progpaint.setAntiAlias(true);
    }

    /**
     * Maps 1..5 to their rating color resources and any other value, including 0 and negatives, to
     * the empty color. The result is passed to Color.parseColor, so each resource must read back
     * as a parseable color string.
     */
    public String getColor(int selected) {
        if (selected == 1) {
            return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_rating_progress1color"));
        } else if (selected == 2) {
            return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_rating_progress2color"));
        } else if (selected == 3) {
            return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_rating_progress3color"));
        } else if (selected == 4) {
            return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_rating_progress4color"));
        } else if (selected == 5) {
            return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_rating_progress5color"));
        } else {
            return getResources().getString(ResourceUtil.getResourceIdByName(ResourceUtil.getPackageName(), "color", "ld_rating_emptycolor"));
        }
    }

    /**
     * Uses the system display density and truncates: 2dp at density 2.625 is 5.25, returned as 5.
     */
    private int dpToPx(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    private void setOuterCirclePosition(int xaxis) {

        // A 22dp square centred on xaxis at half height, which gives the ring a 22dp diameter.
        circleouterBounds = new RectF(xaxis - dpToPx(11), (height / 2) - dpToPx(11), xaxis + dpToPx(11), (height / 2) + dpToPx(11));
    }

    private void setInnerCirclePosition(int xaxis) {

        // A 1dp-by-1dp box whose right edge is 1dp left of xaxis and whose top is 5dp above
        // centre.
        circleinnerBounds = new RectF(xaxis - dpToPx(2), (height / 2) - dpToPx(5), xaxis - dpToPx(1), (height / 2) - dpToPx(4));
    }

    private void setArcBounds(int left, int top, int right, int bottom) {

        ovalbounds = new RectF(left, top, right, bottom);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false, so the base SeekBar never sees the event.
        if (!isEnabled()) {
            return false;
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                xcurpos = event.getX();
                ycurpos = event.getY();
                // index of the face under the touch point
                int prog = (int) (((xcurpos) + padding - (sqsize / 3)) / (sqsize + padding));
                // Only a touch within the view's height on index 1..5 changes the selection. An
                // index above 5, or a y outside that range, leaves the selection as it was.
                if (ycurpos >= 0 && ycurpos <= height && prog > 0 && prog <= 5) {
                    int progret = (sqsize * prog) + (prog - 1) * padding + sqsize / 3;
                    setBarPos(progret, prog);
                    setPressed(true);
                    setSelected(true);
                }else if(prog < 0){
                    if (DeviceConfig.getDeviceWidth() < DeviceConfig.getDeviceHeight()) {
                        setBarPos(dpToPx(52), 0);
                    } else {
                        setBarPos(dpToPx(57), 0);
                    }
                    setPressed(true);
                    setSelected(true);
                }
                break;
            // Dragging reselects on every move, so the rating follows the finger across faces.
            case MotionEvent.ACTION_MOVE:
                xcurpos = event.getX();
                ycurpos = event.getY();
                int prog1 = (int) (((xcurpos) + padding - (sqsize / 3)) / (sqsize + padding));
                if (ycurpos >= 0 && ycurpos <= height && prog1 > 0 && prog1 <= 5) {
                    int progret = (sqsize * prog1) + (prog1 - 1) * padding + sqsize / 3;
                    setBarPos(progret, prog1);
                    setPressed(true);
                    setSelected(true);
                }else if(prog1 <= 0){
                    if (DeviceConfig.getDeviceWidth() < DeviceConfig.getDeviceHeight()) {
                        setBarPos(dpToPx(52), 0);
                    } else {
                        setBarPos(dpToPx(57), 0);
                    }
                    setPressed(true);
                    setSelected(true);
                }
                break;
            // Cancel only drops the pressed and selected states; the last rating stays.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                setSelected(false);
                break;
            // Lifting runs the same hit-test once more. Pressed and selected are cleared only when
            // one of the two branches matches.
            case MotionEvent.ACTION_UP:
                xcurpos = event.getX();
                ycurpos = event.getY();
                int prog2 = (int) (((xcurpos) + padding - (sqsize / 3)) / (sqsize + padding));
                if (ycurpos >= 0 && ycurpos <= height && prog2 > 0 && prog2 <= 5) {
                    int progret = (sqsize * prog2) + (prog2 - 1) * padding + sqsize / 3;
                    setBarPos(progret, prog2);
                    setPressed(false);
                    setSelected(false);
                }else if(prog2 <= 0){
                    if (DeviceConfig.getDeviceWidth() < DeviceConfig.getDeviceHeight()) {
                        setBarPos(dpToPx(52), 0);
                    } else {
                        setBarPos(dpToPx(57), 0);
                    }
                    setPressed(false);
                    setSelected(false);
                }
                break;
        }
        // The base SeekBar still receives every event that reaches this point, and returning true
        // keeps the rest of the gesture coming here.
        super.onTouchEvent(event);
        return true;
    }
}
