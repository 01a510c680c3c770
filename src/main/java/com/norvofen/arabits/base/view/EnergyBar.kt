/*
 * Shows an energy level as an image filled from the bottom, with a tinted copy behind it and text
 * that switches between a count and a refill countdown. An EnergyBarManger passed to
 * setProgress(EnergyBarManger) supplies the energy numbers, theme colours and refill timing. That
 * call must come before clicks, timers, setImage or animations, because they read the lateinit
 * manager. setProgress animates the fill through animateImage, which picks empty, low or high
 * styling against the theme threshold and rebuilds the drawables through setImage. It then arms a
 * CountDownTimer whose end refills the manager's energy. decreaseBit plays a staged flash and has
 * the manager record a wrong answer before redrawing.
 */
package com.norvofen.arabits.base.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.ImageViewCompat

import com.norvofen.arabits.R
import com.norvofen.arabits.base.enregy.EnergyBarManger
import com.norvofen.arabits.base.utils.show
import com.norvofen.arabits.base.utils.startTimer
import com.norvofen.arabits.base.view.energybar.EnergyToRefillTimerDialog
import com.norvofen.arabits.subscription.view.SubscribeActivity

/**
 * Needs an AttributeSet, so it is built from XML layouts; the styleable array is read here and
 * again in update.
 */
class EnergyBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Kept so update can read the same styled attributes again.
     */
    var attrs: AttributeSet
    /**
     * Tint put on the background image in setImage before the themed background tint is applied
     * after it.
     */
    private var shadowColor: Int? = null
    /**
     * Drawable resource id for the empty and high fill; 0 when the styled attribute at index 4 is
     * absent, and replaced by update.
     */
    private var srcImage: Int? = null
    /**
     * Chooses the theme in setImage and animateImage: true reads theme.bright, false reads
     * theme.dark; starts true.
     */
    private var isDark = true
    private var previous = 0
    /**
     * Held so startTimer and onDetachedFromWindow can cancel the countdown.
     */
    private var timer: CountDownTimer? = null
    private var percentageTextColor: Int? = null
    /**
     * Only the tick callback sets this true, and only the finish callback or detaching sets it
     * false; setProgress reads it before starting a timer.
     */
    var isTimerRunning: Boolean = false

    /**
     * Assigned only in setProgress(EnergyBarManger); a click, startTimer, setImage or animation
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var energyBarManger: EnergyBarManger


    init {
        // Inflated first so the findViewById calls here and in the other methods find the child
        // views.
        inflate(context, R.layout.energy_bar_view, this)
        this.attrs = attrs
        // The numbers passed to getColor and getResourceId are positions in R.styleable.EnergyBar;
        // a colour not set in XML falls back to the given default.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.EnergyBar, 0, 0)
        try {
            shadowColor = typedArray.getColor(
                0,
                Color.parseColor("#C0C0C0"),
            )

            srcImage = typedArray.getResourceId(4, 0)

            percentageTextColor = typedArray.getColor(
                2,
                Color.parseColor("#C0C0C0"),
            )

        } finally {
            // Recycled in finally so the TypedArray is returned even if reading a value throws.
            typedArray.recycle()
        }
        // percentageTextColor was just given a non-null Int, so the !! cannot fail here.
        findViewById<TextView>(R.id.onTextview).setTextColor(percentageTextColor!!)
        findViewById<TextView>(R.id.offTextview).setTextColor(percentageTextColor!!)
        // Registered at construction, but the listener reads energyBarManger only when the view is
        // clicked.
        setListener()

    }

    /**
     * At 100 percent the dialog gets a time of 0; otherwise it gets the manager's refill time. The
     * dialog's Boolean callback opens SubscribeActivity on true, and its finish callback dismisses
     * it.
     */
    fun setListener() {
        setOnClickListener {
            val time =
                if (energyBarManger.energyBar?.energy?.percentage == 100) 0L else energyBarManger.getRefillTime()
            EnergyToRefillTimerDialog(
                context,
                time,
                energyBarManger,
                { value ->
                    if (value) {
                        context.startActivity(Intent(context, SubscribeActivity::class.java))
                    }
                },
            ).apply {
                setOnFinish {
                    dismiss()
                }
            }.show()
        }
    }

    fun startTimer() {
        // A timer from an earlier call is cancelled, so only one counts down.
        timer?.cancel()
        // The first lambda runs on each tick, the second at the end. Ticks write the formatted
        // remaining time only while remaining is 0, so a partly filled bar keeps its count text;
        // remaining!! throws if energy is null.
        timer = startTimer(
            energyBarManger.getRefillTime(),
            {
                val value = energyBarManger.energyBar?.energy?.remaining!!
                if (value==0) {
                    findViewById<TextView>(R.id.onTextview).text =
                        energyBarManger.formatTimeRemaining()
                }
                isTimerRunning = true
            },
            {
                // On finish the manager's energy is refilled to total, percentage set to 100 and
                // refill.next cleared, then setProgress redraws; since remaining now equals total,
                // it returns before starting another timer.
                energyBarManger.energyBar?.energy?.remaining =
                    energyBarManger.energyBar?.energy?.total!!
                energyBarManger.energyBar?.energy?.percentage = 100
                energyBarManger.energyBar?.refill?.next = 0
                setProgress(energyBarManger)
                isTimerRunning = false
            },
        )

    }


    /**
     * isLowThreshold picks the low colour for the front; otherwise the high one is used. With isDark
     * true the bright theme is used, with false the dark theme. A null or bad colour string makes
     * parseColor throw.
     */
    fun setImage(srcImageSrc: Int, isLowThreshold: Boolean) {

        val srcImage = AppCompatResources.getDrawable(context, srcImageSrc)
        // A second drawable is built from the constant state, so front and back hold separate
        // objects and can take different tints; the !! throws if getDrawable returns null.
        val frontImage = AppCompatResources.getDrawable(context, srcImageSrc)!!.constantState?.newDrawable()
        // The back is clipped horizontally at level 10000, the full ClipDrawable range, so it
        // shows whole. The front is clipped vertically from the bottom, and callers set its level:
        // 40 percent gives level 4000 and shows the lower 40 percent.
        findViewById<ImageView>(R.id.ivLoadingImageBack).setImageDrawable(
            ClipDrawable(
                srcImage,
                Gravity.BOTTOM,
                ClipDrawable.HORIZONTAL,
            ),
        )
        findViewById<ImageView>(R.id.ivLoadingImageBack).drawable.apply {
            level = 10000
            // shadowColor goes on first; the themed background tint below is applied after it.
            setTint(shadowColor!!)
        }
        findViewById<ImageView>(R.id.ivLoadingImageFront).setImageDrawable(
            ClipDrawable(
                frontImage,
                Gravity.BOTTOM,
                ClipDrawable.VERTICAL,
            ),
        )

        if (isDark) {
            if (isLowThreshold) {
                DrawableCompat.setTint(
                    DrawableCompat.wrap(findViewById<ImageView>(R.id.ivLoadingImageFront).drawable),
                    Color.parseColor(energyBarManger.energyBar?.theme?.bright?.low)
                )
                DrawableCompat.setTint(
                    DrawableCompat.wrap(findViewById<ImageView>(R.id.ivLoadingImageBack).drawable),
                    Color.parseColor(energyBarManger.energyBar?.theme?.bright?.background?.color),
                )
            } else {
                DrawableCompat.setTint(
                    DrawableCompat.wrap(findViewById<ImageView>(R.id.ivLoadingImageFront).drawable),
                    Color.parseColor(energyBarManger.energyBar?.theme?.bright?.hight)
                )
                DrawableCompat.setTint(
                    DrawableCompat.wrap(findViewById<ImageView>(R.id.ivLoadingImageBack).drawable),
                    Color.parseColor(energyBarManger.energyBar?.theme?.bright?.background?.color),
                )

            }
            // imageAlpha runs from 0 to 255, so 70 leaves the background at about 27 percent
            // opacity.
            findViewById<ImageView>(R.id.ivLoadingImageBack).imageAlpha = 70
        } else {
            if (isLowThreshold) {
                DrawableCompat.setTint(
                    DrawableCompat.wrap(findViewById<ImageView>(R.id.ivLoadingImageFront).drawable),
                    Color.parseColor(energyBarManger.energyBar?.theme?.dark?.low)
                )
                DrawableCompat.setTint(
                    DrawableCompat.wrap(findViewById<ImageView>(R.id.ivLoadingImageBack).drawable),
                    Color.parseColor(energyBarManger.energyBar?.theme?.dark?.background?.color),
                )
            } else {
                DrawableCompat.setTint(
                    DrawableCompat.wrap(findViewById<ImageView>(R.id.ivLoadingImageFront).drawable),
                    Color.parseColor(energyBarManger.energyBar?.theme?.dark?.hight)
                )
                DrawableCompat.setTint(
                    DrawableCompat.wrap(findViewById<ImageView>(R.id.ivLoadingImageBack).drawable),
                    Color.parseColor(energyBarManger.energyBar?.theme?.dark?.background?.color),
                )
            }
            findViewById<ImageView>(R.id.ivLoadingImageBack).imageAlpha = 70

        }
    }

    /**
     * Only the stored resource id and the text colours change; the images pick up the new id on
     * the next animation. textColor is only the fallback when XML does not set the attribute at
     * index 2, yet Color.parseColor runs first and throws on a malformed string even when the
     * fallback goes unused.
     */
    fun update(srcImageSrc: Int, textColor: String) {
        this.srcImage = srcImageSrc
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.EnergyBar, 0, 0)
        try {
            percentageTextColor = typedArray.getColor(
                2,
                Color.parseColor(textColor),
            )

        } finally {
            typedArray.recycle()
        }
        findViewById<TextView>(R.id.onTextview).setTextColor(percentageTextColor!!)
        findViewById<TextView>(R.id.offTextview).setTextColor(percentageTextColor!!)

    }

    fun isDark(): Boolean {
        return isDark
    }

    fun setDark(isDark: Boolean) {
        this.isDark = isDark
    }

    /**
     * The branch depends on the target to, not on the frame value, so every frame repeats the same
     * branch and setImage rebuilds the drawables each frame. With threshold 20: to 0 shows the
     * refill text; to 15 or 20 uses the red drawable and low colours, since that branch is checked
     * before the third; to 50 uses srcImage and high colours; a to outside 0 to 100 matches no
     * branch, and only the level changes.
     */
    private fun animateImage(from: Int, to: Int, threshold: Int, duration: Long) {
        previous = from

        val animator = ValueAnimator.ofInt(from, to).apply {
            interpolator = AccelerateDecelerateInterpolator()
            this.duration = duration
            addUpdateListener {
                val value = it.animatedValue as Int
                if (to == 0) {
                    findViewById<TextView>(R.id.offTextview).text =
                        context.getText(R.string.ToRefill)
                    findViewById<TextView>(R.id.onTextview).text =
                        energyBarManger.formatTimeRemaining()
                    // to is 0 here, so to <= threshold holds for any non-negative threshold and
                    // the front takes the low tint.
                    setImage(srcImage!!, to <= threshold)
                    if (isDark()) {
                        findViewById<TextView>(R.id.onTextview).setTextColor(Color.parseColor(energyBarManger.energyBar?.theme?.bright?.background?.color))
                        findViewById<TextView>(R.id.offTextview).setTextColor(Color.parseColor(energyBarManger.energyBar?.theme?.bright?.background?.color))
                    } else {
                        findViewById<TextView>(R.id.onTextview).setTextColor(Color.parseColor(energyBarManger.energyBar?.theme?.dark?.background?.color))
                        findViewById<TextView>(R.id.offTextview).setTextColor(Color.parseColor(energyBarManger.energyBar?.theme?.dark?.background?.color))
                    }
                } else if (1 <= to && threshold >= to) {
                    setImage(R.drawable.ic_logo_icon_bg_red, to <= threshold)
                    val bit = energyBarManger.energyBar?.energy?.remaining
                    findViewById<TextView>(R.id.onTextview).text = context.getText(R.string.freeBits)
                    findViewById<TextView>(R.id.offTextview).text = bit.toString()
                    if (isDark()) {
                        findViewById<TextView>(R.id.onTextview).setTextColor(Color.parseColor(energyBarManger.energyBar?.theme?.bright?.low))
                        findViewById<TextView>(R.id.offTextview).setTextColor(Color.parseColor(energyBarManger.energyBar?.theme?.bright?.low))
                    } else {
                        findViewById<TextView>(R.id.onTextview).setTextColor(Color.parseColor(energyBarManger.energyBar?.theme?.dark?.low))
                        findViewById<TextView>(R.id.offTextview).setTextColor(Color.parseColor(energyBarManger.energyBar?.theme?.dark?.low))
                    }
                } else if (threshold <= to && 100 >= to) {

                    setImage(srcImage!!, to <= threshold)
                    val bit = energyBarManger.energyBar?.energy?.remaining
                    findViewById<TextView>(R.id.onTextview).text = context.getText(R.string.freeBits)
                    findViewById<TextView>(R.id.offTextview).text = bit.toString()
                    if (isDark()) {
                        findViewById<TextView>(R.id.onTextview).setTextColor(Color.parseColor(energyBarManger.energyBar?.theme?.bright?.hight))
                        findViewById<TextView>(R.id.offTextview).setTextColor(Color.parseColor(energyBarManger.energyBar?.theme?.bright?.hight))
                    } else {
                        findViewById<TextView>(R.id.onTextview).setTextColor(Color.parseColor(energyBarManger.energyBar?.theme?.dark?.hight))
                        findViewById<TextView>(R.id.offTextview).setTextColor(Color.parseColor(energyBarManger.energyBar?.theme?.dark?.hight))
                    }
                }
                // Set after the branch because setImage has just replaced the front drawable;
                // frame value 37 gives level 3700 of ClipDrawable's 10000.
                findViewById<ImageView>(R.id.ivLoadingImageFront).drawable.level =
                    (value) * 100
                previous = value
            }
        }

        animator.start()
        ImageViewCompat.setImageTintList(findViewById(R.id.ivLoadingImageFront), null)

    }

    fun setProgress(from: Int, to: Int, threshold: Int, duration: Long) {
        animateImage(from, to, threshold, duration)
    }

    /**
     * Always animates up from 0, so the fill grows from empty.
     */
    fun setProgress(to: Int, threshold: Int, duration: Long) {
        setProgress(0, to, threshold, duration)
    }

    /**
     * Jumps straight to the level with no animation or recolouring: 35 gives level 3500 and the
     * text "35", while 0 gives level 0 and the refill string.
     */
    fun setProgress(to: Int) {
        findViewById<ImageView>(R.id.ivLoadingImageFront).drawable.level = (to) * 100

        if (to == 0) {
            findViewById<TextView>(R.id.onTextview).text = getContext().getText(R.string.ToRefill)
        } else {
            findViewById<TextView>(R.id.onTextview).text = to.toString()
        }
    }


    /**
     * Integer division truncates the step: a height of 250 px gives step 2, so value 50 yields a
     * 100 px margin rather than 125. Heights under 100 give step 0 and no margin, and the height
     * is 0 before layout.
     */
    private fun setTvParams(value: Int) {
        val foregroundHeight: Int = findViewById<ImageView>(R.id.ivLoadingImageFront).height
        val step = foregroundHeight / 100
        val params =
            findViewById<ViewFlipper>(R.id.tvPercentage).layoutParams as ConstraintLayout.LayoutParams
        params.bottomMargin = step * value
        findViewById<ViewFlipper>(R.id.tvPercentage).layoutParams = params
    }

    /**
     * Plays one timeline in order: hide the bar (10 ms); after 300 ms fade in the flash and
     * lost-bit text (200 ms); pause 1000 ms through the empty set3's start delay; restore the bar
     * while the text rises 50 px (500 ms); after 2000 ms snap the text back and restart flipping.
     * That is roughly 4 s in total. onWrongAnswer runs when the restore stage starts, not when
     * this method is called.
     */
    fun decreaseBit() {
        // The off text is copied to the on text before flipping stops, so both text views hold the
        // same text while the flipper is stopped.
        findViewById<TextView>(R.id.onTextview).text =
            findViewById<TextView>(R.id.offTextview).text.toString()
        findViewById<ViewFlipper>(R.id.tvPercentage).stopFlipping()
        val animatorSet = AnimatorSet()
        val animatorSet1 = AnimatorSet()
        val animatorSet2 = AnimatorSet()
        val animatorSet3 = AnimatorSet()
        val animatorSet4 = AnimatorSet()

        val flashimageObjectAnimator =
            ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.flashImage), View.ALPHA, 0f, 1f)
                .setDuration(200L)
        val loseBitObjectAnimator =
            ObjectAnimator.ofFloat(findViewById<TextView>(R.id.loseBitText), View.ALPHA, 0f, 1f)
                .setDuration(200L)
        // The hide animators start at 0.2, so the views drop to 0.2 alpha at once and reach 0
        // after 10 ms.
        val hideText =
            ObjectAnimator.ofFloat(findViewById<ViewFlipper>(R.id.tvPercentage), View.ALPHA, 0.2f, 0f)
                .setDuration(10L)
        val hideFront =
            ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivLoadingImageFront), View.ALPHA, 0.2f, 0f)
                .setDuration(10L)
        val hideBack =
            ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivLoadingImageBack), View.ALPHA, 0.2f, 0f)
                .setDuration(10L)

        val flashimage2ObjectAnimator =
            ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.flashImage), View.ALPHA, 1f, 0f)
                .setDuration(200L)
        val showFront =
            ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivLoadingImageFront), View.ALPHA, 0f, 1f)
                .setDuration(200L)
        val showBack =
            ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.ivLoadingImageBack), View.ALPHA, 0f, 1f)
                .setDuration(200L)
        val showText =
            ObjectAnimator.ofFloat(findViewById<ViewFlipper>(R.id.tvPercentage), View.ALPHA, 0f, 1f)
                .setDuration(500L)
        val lostAnim =
            ObjectAnimator.ofFloat(findViewById<TextView>(R.id.loseBitText), View.TRANSLATION_Y, 0f, -50f)
                .setDuration(500L)
        // Runs from 0 to 0, resetting translationY after lostAnim moved the text to -50; its end
        // listener and 2000 ms delay decide when flipping resumes.
        val lostAnim2 =
            ObjectAnimator.ofFloat(findViewById<TextView>(R.id.loseBitText), View.TRANSLATION_Y, 0f, 0f)
                .setDuration(1L)
        animatorSet1.playTogether(hideText, hideFront, hideBack)
        animatorSet2.playTogether(flashimageObjectAnimator, loseBitObjectAnimator)
        animatorSet2.addListener(object : Animator.AnimatorListener {
            // Alpha is reset to 0 here because an earlier run leaves loseBitText at alpha 1, and
            // the fade-in must start from clear.
            override fun onAnimationStart(animator: Animator) {
                findViewById<ImageView>(R.id.flashImage).show(true)
                findViewById<ImageView>(R.id.flashImage).alpha = 0f
                findViewById<TextView>(R.id.loseBitText).show(true)
                findViewById<TextView>(R.id.loseBitText).alpha = 0f
                findViewById<TextView>(R.id.loseBitText).setTextColor(Color.parseColor("#FFFFFF"))
            }

            override fun onAnimationEnd(animator: Animator) {

            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }

        })

        animatorSet4.playTogether(
            flashimage2ObjectAnimator,
            showFront,
            showText,
            showBack,
            lostAnim,
        )
        // set4 carries two listeners: this one updates the manager and redraws at the start, and
        // the next hides the overlays at the end.
        animatorSet4.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                // onWrongAnswer runs before setProgress reads the manager, so the redraw, and any
                // timer it starts, follows the manager's new state.
                energyBarManger.onWrongAnswer()
                setProgress(energyBarManger)
                // The lost-bit text switches from white to this colour as it rises.
                findViewById<TextView>(R.id.loseBitText).setTextColor(Color.parseColor("#ff7676"))
            }

            override fun onAnimationEnd(animator: Animator) {}

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}

        })

        animatorSet4.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                findViewById<ImageView>(R.id.flashImage).show(false)
                findViewById<TextView>(R.id.loseBitText).show(false)
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}

        })
        lostAnim2.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                findViewById<ViewFlipper>(R.id.tvPercentage).startFlipping()
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}

        })
        // These delays sit inside the sequence, so each one waits after the previous stage ends.
        animatorSet2.startDelay = 300
        animatorSet3.startDelay = 1000
        lostAnim2.startDelay = 2000

        animatorSet.playSequentially(
            animatorSet1,
            animatorSet2,
            animatorSet3,
            animatorSet4,
            lostAnim2,
        )
        animatorSet.start()

    }


    override fun onDetachedFromWindow() {
        // The refill timer stops with the view; the next setProgress starts it again.
        timer?.cancel()
        isTimerRunning = false
        super.onDetachedFromWindow()
    }

    /**
     * Stores the manager, then animates from 0 to its percentage over 10 ms using the theme
     * threshold; nothing animates if energyBar is null.
     */
    fun setProgress(energyBarMangerValue: EnergyBarManger) {
        try {
            this.energyBarManger = energyBarMangerValue
            energyBarManger.energyBar?.apply {
                setProgress(
                    this.energy.percentage,
                    this.theme.threshold,
                    10,
                )
            }
            val remaining = energyBarManger.energyBar?.energy?.remaining
            // When remaining is exactly one below total and no refill is scheduled, the next
            // refill time is set. For example, total 5, remaining 4, next 0 and everyMs 60000 give
            // next = now + 60000 ms; later drops keep the existing next.
            if (remaining != null && remaining == (energyBarManger.energyBar?.energy?.total)!! - 1) {
                if ((energyBarManger.energyBar?.refill?.next ?: 0) == 0L) {
                    energyBarManger.energyBar?.refill?.next =
                        System.currentTimeMillis() + energyBarManger.energyBar?.refill?.everyMs!!
                }
            }

            val energy = energyBarManger.energyBar?.energy
            // A full bar starts no timer.
            if (energy != null && energy.remaining == energyBarManger.energyBar?.energy?.total!!) return

            // isTimerRunning is set by the timer's tick, not here, so two calls before the first
            // tick each start a timer; startTimer cancels the earlier one.
            if (!isTimerRunning) startTimer()
        } catch (e: Exception) {
            // Any exception, including one from the !! on total or everyMs, is only printed and
            // skips the remaining steps; the manager field is already assigned by then.
            e.printStackTrace()

        }
    }

}
