/*
 * Shows the start screen, whose layout has two buttons. One pushes a CameraFragment into the
 * container and onto the back stack, and the other opens the system image picker for a result.
 * Once the view exists, a randomly chosen picture fills the main image and the cat image width is
 * taken from the display helper. A picked image is passed on to PictureActivity as a URI string.
 * Any non-OK result marks the activity as coming from the gallery and triggers its back handling.
 */
package co.braratix.selfiecatandroid.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import co.braratix.selfiecatandroid.R
import co.braratix.selfiecatandroid.activity.MainActivity
import co.braratix.selfiecatandroid.activity.PictureActivity
import co.braratix.selfiecatandroid.util.DisplayUtil

import java.util.Random

class MainFragment : Fragment() {

    private var rootView: View? = null
    /**
     * This request code is matched in onActivityResult to recognize the picker's result.
     */
    private val GALLERY_CODE = 1112
    private var galleryIntent: Intent? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_main, null)

        rootView!!.findViewById<View>(R.id.btn_camera).setOnClickListener {
            fragmentManager!!.beginTransaction().add(R.id.container, CameraFragment()).addToBackStack("camera")
                    .commit()
        }

        rootView!!.findViewById<View>(R.id.btn_picture).setOnClickListener {
            galleryIntent = Intent(Intent.ACTION_PICK)
            galleryIntent?.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            galleryIntent?.type = "image/*"
            startActivityForResult(galleryIntent, GALLERY_CODE)
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // random(0 until 5) yields 0 to 4, and 0 falls through to the else branch.
        when (random(0 until 5)) {
            1 -> requireView().findViewById<ImageView>(R.id.img_main).setImageResource(R.drawable.img_1)
            2 -> requireView().findViewById<ImageView>(R.id.img_main).setImageResource(R.drawable.img_2)
            3 -> requireView().findViewById<ImageView>(R.id.img_main).setImageResource(R.drawable.img_1)
            4 -> requireView().findViewById<ImageView>(R.id.img_main).setImageResource(R.drawable.img_5)
            else -> requireView().findViewById<ImageView>(R.id.img_main).setImageResource(R.drawable.img_5)
        }

        setMainCatSize()
    }

    private fun setMainCatSize() {
        val view = requireView().findViewById<ImageView>(R.id.img_cat_main)
        val layoutParams = view.layoutParams
        layoutParams.width = DisplayUtil.getCatSize(activity as MainActivity)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The else branch runs for any non-OK result, whatever the request code, such as a
        // cancelled picker.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GALLERY_CODE) {
                val intent = Intent(activity, PictureActivity::class.java)
                intent.putExtra("imgUri", data?.data.toString())
                startActivity(intent)
            }
        } else {
            (activity as MainActivity).setFromGallery(true)
            activity!!.onBackPressed()
        }
    }

    /**
     * Returns an int from start to endInclusive, both included. For 0 until 5 the bound is 4 + 1 -
     * 0 = 5, so nextInt gives 0 to 4.
     */
    fun random(range: IntRange) = Random().nextInt(range.endInclusive + 1 - range.start) + range.start
}
