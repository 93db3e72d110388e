/*
 * Text view that shows received byte packets as lines of zero-padded decimal values, drawing older
 * lines in black and the newest in red beneath them. init has to run before append or drawing,
 * because it creates the list and both paints and sets the line height DY. onSizeChanged then
 * turns the view height into the number of lines that fit. append keeps the list within that count
 * by dropping the oldest line, passes each line to FileUtils.writeData and redraws.
 */
package com.vallanex.bledemo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.ArrayList;

public class VerticalScrollTextView extends AppCompatTextView {

    private String TAG = "VerticalScrollTextView";

    private Paint mPaint;

    private ArrayList<String> list;
    /**
     * Position of the newest line in list; -1 means there is nothing to draw.
     */
    private int index = -1;
    private float mX;
    private float mY;
    /**
     * Line height in pixels from the red paint's font metrics, also used as the step between drawn
     * lines.
     */
    private float DY;

    private int mTotalLine = 0; //总行数
    private int mTextSizeSP = 14;//文字大小

    private Paint mPathPaint;

    public VerticalScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalScrollTextView(Context context) {
        super(context);
    }

    public void init() {
        list = new ArrayList<String>();// 新建链表容器
        mPaint = new Paint();
        mPaint.setAntiAlias(true);// 设置画笔的锯齿效果
        mPaint.setTextSize(ViewUtils.sp2px(mTextSizeSP));//设置字体大小
        mPaint.setColor(Color.BLACK);//设置字体颜色
        mPaint.setTypeface(Typeface.SERIF);//设置字体仿格式
        mPaint.setTextAlign(Paint.Align.LEFT);//设置对齐方式

        mPathPaint = new Paint();
        mPathPaint.setAntiAlias(true);// 设置画笔的锯齿效果
        mPathPaint.setColor(Color.RED);//设置字体颜色
        mPathPaint.setTextSize(ViewUtils.sp2px(mTextSizeSP));//设置字体大小
        mPathPaint.setTypeface(Typeface.SANS_SERIF);//设置字体仿格式
        mPathPaint.setTextAlign(Paint.Align.LEFT);//设置对齐方式

        DY = ViewUtils.getFontHeight( mPathPaint );//行高
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        //设置背景透明
        canvas.drawColor(0x0efeffff );

        // After clear, or before any append, the view shows no text.
        if(index == -1 ) {
            super.setText("");
            return;
        }

        float y = 0;
        // Older lines are stacked from the top one DY apart; e.g. with DY 20 and index 2, they sit
        // at y 20 and 40 and the newest at 60.
        for(int i=0; i<index; i++){
            y += DY;
            canvas.drawText(list.get(i), mX, y, mPaint);
        }

        canvas.drawText(list.get(index), mX, y + DY, mPathPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mX = ViewUtils.dip2px(11);//X坐标
        mY = h;//视图高度
        // Whole lines that fit; e.g. height 300 with DY 20 gives 15.
        mTotalLine = (int)(mY/DY);

        LogUtils.d(TAG, "onSizeChanged,, mX: "+mX+", mY: "+mY + ", DY: "+DY + ", mTotalLine: "+mTotalLine  );
    }

    public void append(byte[] buf) {
        String str = "";//要显示的内容
        for (int i = 0; i < buf.length; i++) {
            // Each byte is read as unsigned and padded to three digits, so byte -1 becomes "255 ".
            String temp = String.format("%03d ", buf[i] & 0xff);
            str += temp;
        }

        // Reference comparison: str is still the same literal only when buf is empty, so empty
        // packets are ignored.
        if(str == "") {
            return;
        }

        list.add(str);//加入到ArrayList链表容器中

        // Only one line is removed per append, so once full the list stays at mTotalLine lines.
        if(list.size() > mTotalLine) {
            list.remove(0);
        }

        // Always the last element, so the newest packet is the one drawn in red.
        index = list.size()-1;

        //存储数据
        FileUtils.writeData(  str );

        invalidate();//刷新视图显示更新后的内容
    }

    public void clear() {
        list.clear();
        index = -1;

        invalidate();//刷新视图显示更新后的内容
    }

    public ArrayList<String> getList() {
        return list;
    }
}
