package com.norvofen.arabits.dashboard.view.profile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.norvofen.arabits.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlinx.android.synthetic.main.fragment_contact_us_bottom_sheet.*

class ContactUsBottomSheet() : BottomSheetDialogFragment() {


    // This is implemented by the host that opens the sheet. The host receives one of three fixed
    // labels.
    interface ItemClickListener {
        fun onItemClick(item: String)
    }

    var mListener: ItemClickListener? = null

    // The listener comes only through this constructor, so the listener is a plain property and is
    // not in the arguments bundle. A sheet the system re-creates, as after a rotation, has none,
    // and a pick there only closes it.
    constructor(mListener: ItemClickListener) : this() {
        this.mListener = mListener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_contact_us_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpViews()
    }

    private fun setUpViews() {
        fragmentContactUsGeneralQueryTV.setOnClickListener {
            // The sheet is dismissed before the listener runs. State loss is allowed so a click
            // that lands after state is saved does not throw.
            dismissAllowingStateLoss()
            // This label string is what the fragment shows as the subject and sends as the
            // subject.
            mListener?.onItemClick("General Query")
        }
        fragmentContactUsFeedbackTV.setOnClickListener {
            dismissAllowingStateLoss()
            mListener?.onItemClick("FeedBack")
        }
        fragmentContactUsTechnicalIssueTV.setOnClickListener {
            dismissAllowingStateLoss()
            mListener?.onItemClick("Technical Issue")
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object {
        @JvmStatic
        fun newInstance(mListener: ItemClickListener) : ContactUsBottomSheet{
            return ContactUsBottomSheet(mListener)
        }
    }
}
