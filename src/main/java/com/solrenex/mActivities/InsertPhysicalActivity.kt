/*
 * Collects a physical permit form, checks it and passes the request parameters through
 * PreferenceUtil to UploadPhysicalActivity. Server lookups form a chain of GET calls. Work types
 * load at start, and picking one loads control rooms. Picking a control room loads departments,
 * reviewers and issuers, and also filters the location list fetched at startup. Name-to-id
 * TreeMaps and the selectedReviewer and selectedIssuer ids are the state shared with checkEmpty
 * and submitForm, so each pick must come from those lists. The fused location client fills
 * latitude and longitude in the background, and each upper choice clears every field below it.
 */
package com.solrenex.mActivities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.solrenex.R
import com.solrenex.mAdapters.AutoCompleteAdapter
import com.solrenex.mModels.ControlRoomModel
import com.solrenex.mModels.Item
import com.solrenex.mModels.JobLocation
import com.solrenex.mModels.Location
import com.solrenex.mModels.ReviewerModel
import com.solrenex.mModels.WorktypeModel
import com.solrenex.mUtils.AppApiKey
import com.solrenex.mUtils.CheckInternetUtil
import com.solrenex.mUtils.Constants
import com.solrenex.mUtils.CustomDateTimePicker
import com.solrenex.mUtils.DateUtils
import com.solrenex.mUtils.DialogUtil
import com.solrenex.mUtils.PreferenceUtil
import com.solrenex.mViews.MultiSelectionSpinner

import cz.msebera.android.httpclient.Header

import java.io.File
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TreeMap

import org.json.JSONObject

/**
 * Fields lower in the form depend on the ones above them. A control room list exists only after a
 * work type is picked, and reviewers, issuers and departments exist only after a control room is
 * picked, so each listener that changes an upper field also resets everything below it.
 */
class InsertPhysicalActivity : AppCompatActivity() {

    private lateinit var permitno: EditText
    private lateinit var back_id: ImageView
    private lateinit var permit_type_cold: RadioButton
    private lateinit var permit_type_hot: RadioButton
    private lateinit var loadingView: ProgressBar
    private lateinit var expirein: AutoCompleteTextView
    private lateinit var control_room: AutoCompleteTextView
    private lateinit var department: AutoCompleteTextView
    private lateinit var work_type: AutoCompleteTextView
    private lateinit var submit: Button
    private lateinit var header_title: TextView
    private lateinit var job_description: TextView
    private lateinit var permit_start_datetime: TextInputEditText
    private lateinit var permit_end_datetime: TextInputEditText
    private lateinit var contractor: EditText
    private lateinit var requester: EditText
    private lateinit var issuer: AutoCompleteTextView
    private lateinit var reviewer: AutoCompleteTextView
    private lateinit var location: AutoCompleteTextView
    private lateinit var person: EditText
    private lateinit var locationLayout: LinearLayout
    /**
     * Used only when the permit type is Cold and the work type is CNG-O&M; then it replaces the
     * single location field and allows several locations.
     */
    private lateinit var spinner_location: MultiSelectionSpinner
    /**
     * Toggled opposite to spinner_location in the work type item click: visible when the spinner
     * is hidden, hidden when the spinner is shown.
     */
    private lateinit var txtInputLayout: TextInputLayout
    /**
     * Request code shared by the camera permission request in onCreate and the check in
     * onRequestPermissionsResult; both must use the same value or the result is ignored.
     */
    private val Permission_CODE = 1
    /**
     * Holds either Cold or Hot. It starts as Cold until a radio listener sets it, and it is
     * compared case-insensitively with "cold" and "Hot" elsewhere, so the casing of these two
     * literals does not matter for those checks.
     */
    var permit_type_value = "Cold"
    /**
     * Set in the work type item click from worktypemap. It is matched against
     * Location.getWorkTypeID when filtering locations and sent as WorkTypeID. It is not cleared
     * when the permit type changes, so it keeps the last picked id until a new work type is
     * picked.
     */
    var work_type_id: String = ""
    /**
     * Kept as strings so they can be sent directly as Lat and Lng. The starting value 0.0 is what
     * the submit handler treats as "no position yet", which triggers its last-location fallback.
     */
    var latitude: String = "0.0"
    var longitude: String = "0.0"
    /**
     * Copied from the picked WorktypeModel. Only the value "1" makes the control room click build
     * the location suggestions and the multi-select items; any other value leaves location free
     * text.
     */
    var IsWorkOnPredefinedLocation: String = ""
    /**
     * Contact ids, not names. The item click listeners set them, and the TextWatchers reset them
     * on every text edit, so checkEmpty rejects a name that was typed rather than picked.
     */
    var selectedReviewer: String = ""
    var selectedIssuer: String = ""
    var fileTemp: String = ""
    /**
     * Rebuilt by work_type_List. The work type click uses it to find IsWorkOnPredefinedLocation
     * for the picked id, so it must hold the same response as worktypemap.
     */
    var worktypelist: ArrayList<WorktypeModel> = ArrayList()
    /**
     * Maps work type name to id. TreeMap keeps the names in sorted order for the dropdown. If two
     * entries share a name, the later one in the response overwrites the earlier id.
     */
    var worktypemap: TreeMap<String, String> = TreeMap()
    /**
     * Items for spinner_location, rebuilt from filteredlocationlist on each control room pick when
     * locations are predefined, and emptied on every upper reset.
     */
    var locationArr: ArrayList<Item> = ArrayList()
    /**
     * Maps control room name to its full model. Lookups here use the control room field's current
     * text with !!, so they rely on checkEmpty or the item click having confirmed that the text is
     * a key.
     */
    var controlroommap: TreeMap<String, ControlRoomModel> = TreeMap()
    /**
     * Maps department name to id, replaced on each successful department_List response. submitForm
     * sends the id looked up by the department field's text.
     */
    var departmentmap: TreeMap<String, String> = TreeMap()
    /**
     * Locations from locationlist whose work type id and control room id both match the current
     * picks. It is rebuilt on each control room click.
     */
    private var filteredlocationlist: ArrayList<Location> = ArrayList()
    /**
     * Set in submitForm from the spinner's selected items just before they are joined into the
     * Location parameter.
     */
    var selectedlocationArr: ArrayList<Item> = ArrayList()
    /**
     * Every location returned at startup by getLocationList. The control room click filters it, so
     * an empty list here yields no location suggestions.
     */
    var locationlist: ArrayList<Location> = ArrayList()
    /**
     * Choices offered for the expirein field. checkEmpty only checks that the field is not empty,
     * so typed text that matches none of these still passes.
     */
    var expireinarr = arrayOf("24X7 daily fixed timing", "24X7 blanket", "08 hours")
    var mPhotoFile: File? = null
    /**
     * Only CAMERA is requested. onCreate checks mPermission[0], so the check depends on this array
     * keeping CAMERA as its first entry.
     */
    var mPermission = arrayOf<String>(
        Manifest.permission.CAMERA
    )
    /**
     * Created in onCreate. The callback removes itself once it gets a fix within 20 m, and
     * onDestroy removes it again in case no such fix ever arrived.
     */
    lateinit var mFusedLocationClient: FusedLocationProviderClient
    lateinit var locationRequest: LocationRequest
    lateinit var context: Context
    lateinit var locationCallback: LocationCallback
    /**
     * Each one is replaced by a new list on a successful method 20 response. The item click
     * listeners index into whichever list is current, so a response arriving after a pick changes
     * what a later pick resolves to.
     */
    var reviewlist: ArrayList<ReviewerModel> = ArrayList()
    var issuerList: ArrayList<ReviewerModel> = ArrayList()
    /**
     * Binds the views, asks for camera permission and starts location updates. It then loads work
     * types and locations, and wires every listener that drives the lookup chain and the submit
     * flow.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_insert_physical)

        permitno = findViewById(R.id.permitno)

        back_id = findViewById(R.id.back_id)
        permit_type_cold = findViewById(R.id.permit_type_cold)
        permit_type_hot = findViewById(R.id.permit_type_hot)
        loadingView = findViewById(R.id.loadingView)
        expirein = findViewById(R.id.expirein)
        control_room = findViewById(R.id.control_room)
        department = findViewById(R.id.department)
        work_type = findViewById(R.id.work_type)
        submit = findViewById(R.id.submit)
        header_title = findViewById(R.id.header_title)


        job_description = findViewById(R.id.job_description)
        permit_start_datetime = findViewById(R.id.permit_start_datetime)
        permit_end_datetime = findViewById(R.id.permit_end_datetime)
        contractor = findViewById(R.id.contractor)
        requester = findViewById(R.id.requester)
        issuer = findViewById(R.id.issuer)
        reviewer = findViewById(R.id.reviewer)
        location = findViewById(R.id.location)
        person = findViewById(R.id.person)
        locationLayout = findViewById(R.id.locationLayout)
        spinner_location = findViewById(R.id.spinner_location)
        txtInputLayout = findViewById(R.id.txtInputLayout)

        header_title.text = "Insert Physical Permit"
        // context is lateinit, and the permission check, the adapters and the network calls below
        // all read it, so it must be assigned before any of them run.
        context = this
        reviewlist= ArrayList<ReviewerModel>()
        issuerList = ArrayList<ReviewerModel>()
        // Asks for camera permission only when it is not already granted. The answer arrives later
        // in onRequestPermissionsResult, and the form set-up below continues without waiting for
        // it.
        if (ActivityCompat.checkSelfPermission(
                context,
                mPermission[0]
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, mPermission, Permission_CODE)

        }
        back_id.setOnClickListener {
            this@InsertPhysicalActivity.finish()
        }
        // Hidden until a work type click finds the Cold plus CNG-O&M case, which is the only case
        // that shows the multi-select location layout.
        locationLayout.setVisibility(View.GONE)
        // Switching a radio button in the group unchecks this one and checks the other, so both
        // listeners run. Each derives the type from its own isChecked: unchecking Cold yields Hot,
        // and checking Hot also yields Hot. The reset clears every field under the permit type,
        // and through the TextWatchers it also clears the selected ids.
        permit_type_cold.setOnCheckedChangeListener { _, isChecked ->
            permit_type_value = if (isChecked) "Cold" else "Hot"
            work_type.setText("")
            work_type.clearFocus()
            work_type.setError(null)
            work_type.clearListSelection()
            job_description.text = ""
            control_room.clearListSelection()
            control_room.setAdapter(null)
            control_room.setText("")
            department.clearListSelection()
            department.setAdapter(null)
            department.setText("")
            location.clearListSelection()
            location.setAdapter(null)
            location.setText("")
            locationLayout.setVisibility(View.GONE)
            locationArr.clear()
            spinner_location.setItems(locationArr, false)
            issuer.clearListSelection()
            issuer.setAdapter(null)
            issuer.setText("")
            reviewer.clearListSelection()
            reviewer.setAdapter(null)
            reviewer.setText("")
            // Work types are reloaded from the server after the reset. work_type_List replaces
            // worktypemap and clears worktypelist before the request goes out.
            work_type_List()
        }
        // Mirror of the Cold listener with the roles swapped, so whichever listener runs last
        // leaves permit_type_value matching the checked button.
        permit_type_hot.setOnCheckedChangeListener { _, isChecked ->
            permit_type_value = if (isChecked) "Hot" else "Cold"
            work_type.setText("")
            work_type.clearFocus()
            work_type.setError(null)
            work_type.clearListSelection()
            job_description.text = ""
            control_room.clearListSelection()
            control_room.setAdapter(null)
            control_room.setText("")
            department.clearListSelection()
            department.setAdapter(null)
            department.setText("")
            location.clearListSelection()
            location.setAdapter(null)
            location.setText("")
            locationLayout.setVisibility(View.GONE)
            locationArr.clear()
            spinner_location.setItems(locationArr, false)
            issuer.clearListSelection()
            issuer.setAdapter(null)
            issuer.setText("")
            reviewer.clearListSelection()
            reviewer.setAdapter(null)
            reviewer.setText("")
            work_type_List()
        }
        // The request asks for high accuracy, with updates normally every 10 s and no more often
        // than every 2 s. The callback below stops them once the accuracy is good enough.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = (10 * 1000).toLong() // 10 seconds
        locationRequest.fastestInterval = (2 * 1000).toLong() // 2 seconds
        // Each result may hold several fixes. Every real fix overwrites latitude and longitude, so
        // the last one in the batch wins, even when it is less accurate than an earlier one.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    if (location != null && !location.isFromMockProvider) //Original Location
                    {
                        val Accuracy_value: Float = location.accuracy
                        latitude = location.latitude.toString()
                        longitude = location.longitude.toString()
                        // Location.accuracy is a radius in metres. A fix of 15 m stops the
                        // updates, while one of 35 m is still stored and updates continue until a
                        // fix of 20 m or less arrives.
                        if (mFusedLocationClient != null && Accuracy_value <= 20.0) {
                            mFusedLocationClient.removeLocationUpdates(locationCallback)
                        }
                    } else if (location != null && location.isFromMockProvider) // Mock Location
                    {
                        // A mock fix stops the loop and opens a dialog whose OK button closes the
                        // activity. A real fix earlier in the same batch will already have been
                        // stored.
                        val dialog = AlertDialog.Builder(context)
                        dialog.setTitle("Alert!")
                        dialog.setMessage("Mock Location Enabled. Please turn off Mock Location")
                        dialog.setPositiveButton("OK") { dialog, which ->
                            dialog.dismiss()
                            (context as Activity).finish()
                        }
                        val alertDialog = dialog.create()
                        alertDialog.show()
                        // Stops looking at the rest of the batch, so only one mock-location dialog
                        // is raised per result.
                        break
                    }
                }
            }
        }
        // The cached location is used directly only when it exists and is within 20 m. Otherwise
        // fresh updates are requested through the same callback.
        val locationTask: Task<android.location.Location> = mFusedLocationClient.lastLocation
        locationTask.addOnSuccessListener(this, OnSuccessListener { location ->
            if (location != null && location.accuracy <= 20.0) {
                latitude = location.latitude.toString()
                longitude = location.longitude.toString()
            } else {
                mFusedLocationClient.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    null
                )
            }
        })
        // Updates are started here whatever the cached location turns out to be. This means the
        // callback can overwrite a value set from lastLocation.
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null)

        // The work type and location loads go out only when CheckInternetUtil.isConnected returns
        // true. Otherwise the dropdowns stay empty until the permit type radio triggers
        // work_type_List again.
        if (CheckInternetUtil.isConnected(this.context)) {
            work_type_List()
            getLocationList()
        } else {
            DialogUtil.showNoInternetDialog(this.context)
        }


        val expireinadapter = ArrayAdapter<String>(
            this.context,
            android.R.layout.simple_list_item_1, expireinarr
        )


        // The platform raises a threshold of 0 or less to 1. The full list therefore appears
        // through the showDropDown call in the touch listener, not from typing.
        expirein.threshold = 0

        expirein.setAdapter<ArrayAdapter<String>>(expireinadapter)
        // Returning false leaves the touch to the view's normal handling, so focus and cursor
        // placement still work after the dropdown opens.
        expirein.setOnTouchListener { v, event ->
            expirein.showDropDown()
            false
        }
        // Clears the error left by checkEmpty once a value is picked. The listener does not record
        // the pick, because only the text is read at submit.
        expirein.setOnItemClickListener { parent, view, position, id ->
            expirein.clearFocus()
            expirein.setError(null)

        }

        // Fills the start field as MM/dd/yyyy HH:mm. checkEmpty parses the field with the same
        // pattern, so the two must change together.
        val dateTimePickerPermitStartDateTimeDate = CustomDateTimePicker(this,
            object : CustomDateTimePicker.ICustomDateTimeListener {
                override fun onSet(
                    dialog: Dialog?,
                    calendarSelected: Calendar?,
                    dateSelected: Date?,
                    year: Int,
                    monthFullName: String?,
                    monthShortName: String?,
                    monthNumber: Int,
                    day: Int,
                    weekDayFullName: String?,
                    weekDayShortName: String?,
                    hour24: Int,
                    hour12: Int,
                    min: Int,
                    sec: Int,
                    AM_PM: String?
                ) {
                    val simpleDateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm")
                    try {
                        permit_start_datetime.setText(if (dateSelected != null) simpleDateFormat.format(
                            dateSelected
                        ) else null)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onCancel() {}
            })
        dateTimePickerPermitStartDateTimeDate.set24HourFormat(true)
        dateTimePickerPermitStartDateTimeDate.setDate(Calendar.getInstance())
        dateTimePickerPermitStartDateTimeDate.setMaxDate(true)
        // Each tap reopens the picker, so the field is meant to be filled only through onSet.
        permit_start_datetime.setOnClickListener(View.OnClickListener {
            dateTimePickerPermitStartDateTimeDate.showDialog(false)
        })


        // Same pattern as the start picker. checkEmpty requires end not to be before start, so
        // equal times such as start 09:00 and end 09:00 on the same day pass.
        val dateTimePickerPermitEndDateTimeDate = CustomDateTimePicker(this,
            object : CustomDateTimePicker.ICustomDateTimeListener {
                override fun onSet(
                    dialog: Dialog?,
                    calendarSelected: Calendar?,
                    dateSelected: Date?,
                    year: Int,
                    monthFullName: String?,
                    monthShortName: String?,
                    monthNumber: Int,
                    day: Int,
                    weekDayFullName: String?,
                    weekDayShortName: String?,
                    hour24: Int,
                    hour12: Int,
                    min: Int,
                    sec: Int,
                    AM_PM: String?
                ) {
                    val simpleDateFormat = SimpleDateFormat("MM/dd/yyyy HH:mm")
                    try {
                        permit_end_datetime.setText(simpleDateFormat.format(dateSelected))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onCancel() {}
            })
        dateTimePickerPermitEndDateTimeDate.set24HourFormat(true)
        dateTimePickerPermitEndDateTimeDate.setDate(Calendar.getInstance())
        dateTimePickerPermitEndDateTimeDate.setMaxDate(true)
        permit_end_datetime.setOnClickListener(View.OnClickListener {
            dateTimePickerPermitEndDateTimeDate.showDialog(false)
        })

        // Opens the control room list on touch. Until control_room_List succeeds there is no
        // adapter, so nothing is shown.
        control_room.setOnTouchListener { v, event ->
            control_room.showDropDown()
            false
        }
        // Stores the contact id of the picked name. AutoCompleteTextView replaces the text before
        // calling this listener, so the TextWatcher's reset runs first and this id survives.
        reviewer.setOnItemClickListener { parent, view, position, id ->
            selectedReviewer = reviewlist.get(position).contactID

        }
        // Any later edit, including the setText("") calls in the reset blocks, goes through
        // afterTextChanged and clears selectedReviewer again.
        reviewer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // A changed or cleared name drops the id picked with the earlier name.
            override fun afterTextChanged(s: Editable?) { selectedReviewer = "" }
        })

        // Same pattern as the reviewer. selectedIssuer comes from issuerList at the clicked
        // position, and it is cleared by the TextWatcher below whenever the text is edited.
        issuer.setOnItemClickListener { parent, view, position, id ->
            selectedIssuer = issuerList.get(position).contactID

        }
        issuer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) { selectedIssuer = "" }
        })

        // Picking a control room clears department, location, issuer and reviewer, then rebuilds
        // the lookups that depend on the control room id. The text was just set from the adapter,
        // so the controlroommap lookup with !! finds a key.
        control_room.setOnItemClickListener { parent, view, position, id ->
            control_room.clearFocus()
            control_room.setError(null)
            department.clearListSelection()
            department.setAdapter(null)
            department.setText("")
            location.clearListSelection()
            location.setAdapter(null)
            location.setText("")

            // setText("") on issuer and reviewer also triggers their TextWatchers, so both
            // selected ids are cleared along with the names.
            issuer.clearListSelection()
            issuer.setAdapter(null)
            issuer.setText("")
            reviewer.clearListSelection()
            reviewer.setAdapter(null)
            reviewer.setText("")
            // department_List is requested only when the control room id is made of digits. A
            // non-numeric id leaves the department list empty, and checkEmpty then rejects the
            // form at Department.
            if (TextUtils.isDigitsOnly(
                    controlroommap.get(control_room.getText().toString())!!.getControlRoomID()
                )
            ) {
                department_List()
            }
            // Keeps only the locations from locationlist whose work type id equals work_type_id
            // and whose control room id equals the picked room's id. For example, with work type 3
            // and room 7, only entries carrying 3 and 7 are kept.
            filteredlocationlist.clear()

            for (i in locationlist.indices) {
                if (work_type_id == locationlist[i].getWorkTypeID()) {
                    if (controlroommap.get(control_room.getText().toString())!!
                            .getControlRoomID() == locationlist[i].getControlRoomID()
                    ) {
                        filteredlocationlist.add(locationlist[i])
                    }
                }
            }
            // Locations from the filtered list are offered only for work types flagged "1". For
            // other work types the location stays free text and is simply cleared here.
            if (IsWorkOnPredefinedLocation.equals("1")) {
                val location_strarray: MutableList<String> = ArrayList()
                locationArr.clear()
                for (i in filteredlocationlist.indices) {
                    location_strarray.add(filteredlocationlist[i].getLocation())
                    locationArr.add(Item(filteredlocationlist[i].getLocation(), false))
                }
                val adapter = ArrayAdapter<String>(
                    this,
                    android.R.layout.simple_list_item_1, location_strarray
                )
                // For Hot with CNG-O&M, InputType.TYPE_NULL removes the keyboard, so a location can
                // only be picked from the list.
                if (permit_type_value.equals("Hot", ignoreCase = true)) {
                    if (work_type.getText().toString().equals("CNG-O&M", ignoreCase = true)) {
                        location.threshold = 0
                        location.setInputType(InputType.TYPE_NULL)
                    } else {
                        // With threshold 1 the suggestions filter as the user types, and the touch
                        // listener below still opens the full list.
                        location.threshold = 1
                    }
                } else {
                    location.threshold = 1
                }
                location.setAdapter<ArrayAdapter<String>>(adapter)

                // The spinner is refilled with the same filtered names, each unselected. It is
                // only visible in the Cold plus CNG-O&M case, because the work type click controls
                // its visibility.
                spinner_location.setItems(locationArr, false)
                // Choosing a seventh location does not just refuse the new one. It clears the
                // whole selection and passes the empty list back to setSelection, so the user must
                // pick up to six again.
                spinner_location.setItemSelectListener { selectedItems ->
                    if (selectedItems.size > 6) {
                        selectedItems.clear()
                        spinner_location.requestFocus()
                        spinner_location.setSelection(selectedItems)
                        Toast.makeText(
                            context,
                            "Maximum six locations allowed.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // These listeners are attached again on every control room pick; each new one
                // replaces the previous one on the view.
                location.setOnTouchListener { v, event ->
                    location.showDropDown()
                    false
                }
                location.setOnItemClickListener { parent, view, position, id ->
                    location.clearFocus()
                    location.setError(null)
                }
            } else {
                // For work types not flagged "1", any earlier text and error are dropped. The
                // adapter and input type are left as the last predefined case set them.
                location.setText("")
                location.clearFocus()
                location.setError(null)
            }
            // Reviewers and issuers are both loaded by control room id. The two requests run in
            // parallel and their handlers fill separate lists.
            getReviewerList()
            getIssuerList()
        }
        // checkEmpty runs first and stops at the first failing field. A form that passes still
        // needs a connection and a position before submitForm builds the request.
        submit.setOnClickListener {
            if (checkEmpty()) {
                if (CheckInternetUtil.isConnected(this@InsertPhysicalActivity.context)) {
                    if (latitude.equals("", ignoreCase = true) || latitude.equals(
                            "0.0",
                            ignoreCase = true
                        ) || latitude.toDouble() <= 0
                    ) {
                        // The fallback uses any cached position, whatever its accuracy. If none
                        // exists the submit stops with a message, and no request is stored.
                        mFusedLocationClient.lastLocation.addOnSuccessListener(this, OnSuccessListener { lastLocation ->
                            if (lastLocation != null) {
                                latitude = lastLocation.latitude.toString()
                                longitude = lastLocation.longitude.toString()
                                submitForm()
                            } else {
                                DialogUtil.showToast("Mobile Location not found.", context, false)
                            }
                        })
                    } else {
                        submitForm()
                    }
                } else {
                    DialogUtil.showNoInternetDialog(this@InsertPhysicalActivity.context)
                }
            }
        }
    }

    /**
     * Builds the request parameters from the current field values and lookups, stores them and
     * opens UploadPhysicalActivity. It assumes checkEmpty passed, because it reads the maps with
     * !! and assumes at least one spinner item is selected.
     */
    private fun submitForm(){
        var location_str = ""
        // Only Cold plus CNG-O&M uses the spinner. Its selected names are joined with "|", and
        // every other case sends the location field's text.
        if (permit_type_value!!.equals("cold", ignoreCase = true) && work_type.getText()
                .toString().equals("CNG-O&M", ignoreCase = true)
        ) {
            selectedlocationArr = spinner_location.getSelectedItems()
            for (i: Item in selectedlocationArr) location_str += i.name + "|"
            // Drops the trailing separator, so "A|B|" becomes "A|B". checkEmpty requires at least
            // one selected item; with none, location_str would be empty and substring(0, -1) would
            // throw.
            val location_temp = location_str.substring(0, location_str.length - 1)
            Log.e("controlstr", location_temp)
            location_str = location_temp
        }
        // The method value 8 and the API key are sent with every request. userid and RoleType are
        // read from PreferenceUtil, not from the form.
        val params = RequestParams()
        params.put("method", "8")
        params.put("v", AppApiKey.getAPIKey())
        params.put("userid", PreferenceUtil.getInstance(context!!).user_id)
        params.put("PermitType", permit_type_value)
        params.put("WorkTypeID", work_type_id)
        params.put(
            "ControlRoomID",
            controlroommap.get(control_room.getText().toString())!!.getControlRoomID()
        )
        // Sends the id that departmentmap holds for the department text. checkEmpty has already
        // confirmed the text is a key.
        params.put("DepartmentID", departmentmap.get(department.getText().toString()))
        if (permit_type_value!!.equals("cold", ignoreCase = true) && work_type.getText()
                .toString().equals("CNG-O&M", ignoreCase = true)
        ) {
            params.put("Location", location_str)
        } else {
            params.put("Location", location.getText().toString())
        }
        // The text is sent as shown, so a typed value is sent the same way as one of the three
        // list choices.
        params.put("ExpireIn", expirein.getText().toString())
        params.put("JobDescription", job_description.getText().toString())
        // JobID and NearestCngPngID are always "0" and NearestHospitalMobNo is always empty on
        // this form.
        params.put("JobID", "0")
        params.put("StartDateTime", permit_start_datetime.getText().toString())
        params.put("EndDateTime", permit_end_datetime.getText().toString())
        params.put("NearestCngPngID", "0")
        params.put("NearestHospitalMobNo", "")
        // These hold either the background fix or the fallback set just before this call. The
        // values are the decimal strings produced by Double.toString.
        params.put("Lat", latitude)
        params.put("Lng", longitude)
        params.put("PermitNo", permitno.getText().toString())
        params.put("Contractor", contractor.getText().toString())
        params.put("Requester", requester.getText().toString())
        // Contact ids from the picked list entries. checkEmpty guarantees both are non-empty,
        // which is only true after a pick from the dropdown.
        params.put("ReviewerID", selectedReviewer)
        params.put("IssuerID", selectedIssuer)
        params.put("NoOfPerson", person.getText().toString())
        params.put("RoleType", PreferenceUtil.getInstance(context).roleType)
        // Nothing is sent from here. The params go to PreferenceUtil.setPermitFormData and the
        // next screen is started, so this activity stays on the back stack.
        PreferenceUtil.getInstance(context).setPermitFormData(params)
        startActivity(Intent(context, UploadPhysicalActivity::class.java))
    }
    /**
     * Loads the reviewer choices for the current control room with method 20 and fills the
     * reviewer dropdown. It requires the control room text to be a controlroommap key, because of
     * the !! below.
     */
    private fun getReviewerList() {
        /*
         * ---------------------------------------------------------------------------
         * Getting website address to get data from server.
         * ---------------------------------------------------------------------------
         */
        val serverURL: String =
            PreferenceUtil.getInstance(context).websiteUrl + "mobilelistener.aspx?"
        val params = RequestParams()
        // getIssuerList sends the same method and ids plus RoleType=Issuer. The absence of
        // RoleType is the only thing that tells the two requests apart.
        params.put("method", "20")
        params.put("v", AppApiKey.getAPIKey())
        params.put("userid", PreferenceUtil.getInstance(applicationContext).user_id)
        params.put(
            "ControlRoomID",
            controlroommap[control_room.getText().toString()]!!.getControlRoomID()
        )
        // A GET to serverURL with params. The handler is created on the main thread, so onSuccess
        // and onFailure run there and may touch views directly.
        Constants.getClient().get(context, serverURL, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header?>?,
                responseBody: ByteArray
            ) {

                var resp: String
                resp = String(responseBody, StandardCharsets.UTF_8)
                Log.e("respof20", resp)
                try {
                    val jsonRootObject = JSONObject(resp)
                    // The response's Data array carries Status in element 0, and on success
                    // element 0 is also read as the first record. So a one-element array yields
                    // one reviewer.
                    val jsonArray = jsonRootObject.getJSONArray("Data")
                    val jsonObject = jsonArray.getJSONObject(0)
                    val status = jsonObject.getString("Status")
                    // Any status other than "1" shows the server's Response text and leaves the
                    // previous reviewer list and adapter in place.
                    if (status.equals("1", ignoreCase = true)) {
                        // The list is replaced before parsing. A required key missing from a later
                        // record throws JSONException, which leaves the records read so far in
                        // reviewlist but never reaches setAdapter.
                        reviewlist=ArrayList<ReviewerModel>()
                        val len = jsonArray.length()
                        var i = 0
                        while (i < len) {
                            val jsonObject_1 = jsonArray.getJSONObject(i)
                            val model = ReviewerModel()
                            model.setContactID(jsonObject_1.getString("ContactID"))
                            model.setDepartmentID(jsonObject_1.getString("DepartmentID"))
                            model.setName(jsonObject_1.getString("Name"))
                            model.setDepartmentID(jsonObject_1.getString("DepartmentID"))
                            model.setDepartment(jsonObject_1.getString("Department"))
                            model.setAddress(jsonObject_1.getString("Address"))
                            model.setAgency(jsonObject_1.getString("Agency"))
                            model.setControlRoom(jsonObject_1.getString("ControlRoom"))
                            // Issuer is the only optional key. Every other getString throws
                            // JSONException when its key is absent.
                            if (jsonObject_1.has("Issuer")) {
                                model.setIssuer(jsonObject_1.getString("Issuer"))
                            }
                            model.setWorkType(jsonObject_1.getString("WorkType"))
                            reviewlist.add(model)
                            i++
                        }
                        // Names are added in the order of reviewlist, which keeps each dropdown
                        // position equal to its index in reviewlist for the click listener.
                        val reviewerNames = ArrayList<String>()
                        for (i1 in reviewlist.indices) {
                            reviewerNames.add(reviewlist[i1].name)
                        }
                        val reviewerAdapter: AutoCompleteAdapter = AutoCompleteAdapter(
                            context!!,
                            android.R.layout.simple_list_item_1, reviewerNames
                        )
                        reviewer.setThreshold(0)
                        reviewer.setAdapter(reviewerAdapter)
                        // This touch listener is set only after a successful load. Before that,
                        // touching the reviewer field opens no list.
                        reviewer.setOnTouchListener { v, event ->
                            reviewer.showDropDown()
                            false
                        }
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context)
                    }
                } catch (e: Exception) {
                    // Parse errors are only logged, so a malformed response leaves the reviewer
                    // list unchanged and shows the user nothing.
                    e.printStackTrace()
                }


            }

            // Network or HTTP failures show "No response from Server", and both the reviewer list
            // and the id stay as they were.
            override fun onFailure(
                statusCode: Int,
                headers: Array<Header?>?,
                responseBody: ByteArray?,
                error: Throwable
            ) {
                error.printStackTrace()
                DialogUtil.showToast("No response from Server", context, false)
            }
        })
    }

    /**
     * Same flow as getReviewerList, but the request adds RoleType=Issuer and the result fills
     * issuerList and the issuer dropdown.
     */
    private fun getIssuerList(){
        var serverURL: String = PreferenceUtil.getInstance(context).websiteUrl + "mobilelistener.aspx?"
        var params = RequestParams()
        params.put("method", "20")
        params.put("v", AppApiKey.getAPIKey())
        params.put("RoleType", "Issuer")
        params.put("userid", PreferenceUtil.getInstance(applicationContext).user_id)
        params.put("ControlRoomID", controlroommap.get(control_room.getText().toString())!!.getControlRoomID()
        )
        Constants.getClient().get(context, serverURL, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header?>?,
                responseBody: ByteArray?
            ) {
                try {
                    // A null body turns into the text "null", which JSONObject rejects. That
                    // throws into the catch below, so nothing is shown.
                    var resp = if (responseBody != null) String(responseBody, StandardCharsets.UTF_8) else null
                    Log.e("respof20", resp.toString())
                    var jsonRootObject = JSONObject(resp.toString())
                    var jsonArray = jsonRootObject.getJSONArray("Data")
                    var jsonObject = jsonArray.getJSONObject(0)
                    var status = jsonObject.getString("Status")
                    if (status.equals("1", ignoreCase = true)) {
                        // A new list is assigned on success, so the issuer click listener resolves
                        // positions against this response from now on.
                        issuerList = ArrayList<ReviewerModel>()
                        var len = jsonArray.length()
                        for (i: Int in 0 until len) {
                            var jsonObject_1 = jsonArray.getJSONObject(i)



                            var model = ReviewerModel()
                            model.setContactID(jsonObject_1.getString("ContactID"))
                            model.setDepartmentID(jsonObject_1.getString("DepartmentID"))
                            model.setName(jsonObject_1.getString("Name"))
                            model.setDepartmentID(jsonObject_1.getString("DepartmentID"))
                            model.setDepartment(jsonObject_1.getString("Department"))
                            model.setAddress(jsonObject_1.getString("Address"))
                            model.setAgency(jsonObject_1.getString("Agency"))
                            model.setControlRoom(jsonObject_1.getString("ControlRoom"))
                            if (jsonObject_1.has("Issuer")) {
                                model.setIssuer(jsonObject_1.getString("Issuer"))
                            }
                            model.setWorkType(jsonObject_1.getString("WorkType"))
                            issuerList.add(model)
                        }
                        var issuerNames = ArrayList<String>()
                        for (i: Int in 0 until issuerList.size) {
                            issuerNames.add(issuerList[i].name)
                        }
                        // Adapter with the issuer names
                        var issuerAdapter = AutoCompleteAdapter(
                            context!!,
                            android.R.layout.simple_list_item_1, issuerNames
                        )
                        // Threshold and touch listener as for reviewer, so the full issuer list
                        // opens on touch once loaded.
                        issuer.setThreshold(0)
                        issuer.setAdapter(issuerAdapter)
                        issuer.setOnTouchListener { v, event ->
                            issuer.showDropDown()
                            false
                        }
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            // The error may be null here, so it is printed through a safe call before the message
            // is shown.
            override fun onFailure(
                statusCode: Int,
                headers: Array<Header?>?,
                responseBody: ByteArray?,
                error: Throwable?
            ) {
                error?.printStackTrace()
                DialogUtil.showToast("No response from Server", context, false)
            }
        })
    }

    /**
     * Checks the fields in form order and returns false at the first failure, setting an error on
     * that field or showing a message. Only when every check passes does it return true, which
     * lets submitForm assume valid lookups.
     */
    private fun checkEmpty(): Boolean {
        // The trim predicate drops every character up to and including the space, so input made
        // only of spaces or control characters counts as empty.
        if (permitno!!.getText().toString().trim { it <= ' ' }.length == 0) {
            permitno!!.setError("Please Enter Permit No")
            permitno!!.requestFocus()
            return false
        }
        // The work type text must be a worktypemap key, which is only the case after a pick from
        // the loaded list. Typed text that matches no key fails here.
        if (work_type.getText().toString().length == 0 || !worktypemap!!.containsKey(work_type.getText().toString())) {
            if (!worktypemap!!.containsKey(work_type.getText().toString())) {
                work_type.requestFocus()
                work_type.setError("Work For is mandatory, Please select Work For")
                return false
            } else {
                val tempwork_id_value = worktypemap!!.get(work_type.getText().toString())
                if (tempwork_id_value!!.length == 0) {
                    work_type.requestFocus()
                    work_type.setError("Work For is mandatory, Please select Work For")
                    return false
                }
            }
        }
        // The control room text must match a controlroommap key. That map is filled only for the
        // current work type, so a room from an earlier work type fails.
        if (control_room.getText().toString().length == 0 || !controlroommap!!.containsKey(control_room.getText().toString())) {
            if (!controlroommap!!.containsKey(control_room.getText().toString())) {
                control_room.requestFocus()
                control_room.setError("Control Room is mandatory, Please select Control Room")
                return false
            } else {
                val tempcontrol_value =
                    controlroommap!!.get(control_room.getText().toString())!!.getControlRoomID()
                if (tempcontrol_value.length == 0) {
                    control_room.requestFocus()
                    control_room.setError("Control Room is mandatory, Please select Control Room")
                    return false
                }
            }
        }
        // Cold plus CNG-O&M needs at least one spinner item selected. Every other case needs the
        // location field to have text, whether typed or picked.
        if (permit_type_value!!.equals(
                "cold",
                ignoreCase = true
            ) && work_type.getText().toString()
                .equals("CNG-O&M", ignoreCase = true)
        ) {
            val temp_location = spinner_location!!.getSelectedItems()
            if (temp_location.size < 1) {
                spinner_location!!.requestFocus()
                Toast.makeText(
                    context,
                    "Location is mandatory, Please enter the Location.",
                    Toast.LENGTH_LONG
                ).show()
                return false
            }
        } else if (location.getText().toString().length == 0) {
            location.requestFocus()
            location.setError("Location is mandatory, Please enter Location")
            return false
        }
        // The department text must be a key in departmentmap, which holds only the names from the
        // last department_List response.
        if (department.getText().toString().length == 0 || !departmentmap!!.containsKey(department.getText().toString())) {
            if (!departmentmap!!.containsKey(department.getText().toString())) {
                department.requestFocus()
                department.setError("Department is mandatory, Please select Department")
                return false
            } else {
                val tempdepartment_value =
                    controlroommap!!.get(department.getText().toString())!!.getControlRoomID()
                if (tempdepartment_value.length == 0) {
                    department.requestFocus()
                    department.setError("Department is mandatory, Please select Department")
                    return false
                }
            }

        }
        if (expirein.getText().toString().length == 0) {
            expirein.requestFocus()
            expirein.setError("Expire In is mandatory, Please select Expire In")
            return false
        }
        // job_description is cleared on every permit type, work type or control room reset, so it
        // has to be filled again after any of those.
        if (job_description.getText().toString().length == 0) {
            job_description.requestFocus()
            job_description.setError("Job Description is mandatory, Please select valid Job Description")
            return false
        }
        // An empty date field shows a dialog instead of a field error, because the fields are
        // filled only through the pickers.
        if (permit_start_datetime.length() < 1) {
            DialogUtil.showDialogOK(
                null,
                "Permit Start Date Time is mandatory,Please Select Permit Start Date Time",
                context
            )
            return false
        }
        if (permit_end_datetime.length() < 1) {
            DialogUtil.showDialogOK(
                null,
                "Permit End Date Time is mandatory,Please Select Permit End Date Time",
                context
            )
            return false
        }
        // Both fields are parsed with the pattern the pickers write. If the end time is earlier
        // than the start, the form is rejected.
        try {
            val cStartDate: Date? = if (permit_start_datetime!!.getText().toString().length > 0) DateUtils.getCalendarDate(
                "MM/dd/yyyy HH:mm",
                permit_start_datetime!!.getText().toString()
            ) else null
            val cEndDate: Date? = if (permit_end_datetime!!.getText().toString().length > 0) DateUtils.getCalendarDate(
                "MM/dd/yyyy HH:mm",
                permit_end_datetime!!.getText().toString()
            ) else null
            // before() is strict, so an end equal to the start passes, and only an earlier end is
            // rejected.
            if (cEndDate!!.before(cStartDate)) {
                DialogUtil.showDialogOK(
                    null,
                    "Permit End Date Time must be greater than Permit Start Date Time",
                    context
                )
                return false
            }
        } catch (e: Exception) {
            // A parse failure is only logged and the checks continue, so unparsable dates do not
            // block submission here.
            e.printStackTrace()
        }
        if (contractor!!.getText().toString().trim { it <= ' ' }.length == 0) {
            contractor!!.setError("Please Enter Contractor Name")
            contractor!!.requestFocus()
            return false
        }
        if (requester!!.getText().toString().trim { it <= ' ' }.length == 0) {
            requester!!.setError("Please Enter Requester Name")
            requester!!.requestFocus()
            return false
        }
        // Both a visible name and a picked id are required. The id is cleared by any text edit, so
        // a name typed to match exactly still fails.
        if (issuer.getText().toString().trim { it <= ' ' }.length == 0 || selectedIssuer.length == 0) {
            issuer.setError("Please Select Issuer")
            issuer.requestFocus()
            return false
        }
        if (reviewer.getText().toString().trim { it <= ' ' }.length == 0 || selectedReviewer.length == 0) {
            reviewer.setError("Please Select Reviewer")
            reviewer.requestFocus()
            return false
        }
        // Only presence is checked. The count is sent as typed in NoOfPerson without any numeric
        // check.
        if (person.getText().toString().trim { it <= ' ' }.length < 1) {
            person.setError("Please Enter No of persons")
            person.requestFocus()
            return false
        }
        return true
    }

    /**
     * Loads every work type with method 1 and userid "0", then fills worktypelist, worktypemap and
     * the work type dropdown. It also installs the click listener that starts control_room_List.
     */
    private fun work_type_List() {
        // Both collections are emptied before the request. Until the response arrives, a work type
        // click would find no entry for its id.
        worktypelist.clear()
        worktypemap = TreeMap<String, String>()
        val serverURL: String =
            PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?"
        val params = RequestParams()
        params.put("method", "1")
        params.put("v", AppApiKey.getAPIKey())
        params.put("userid", "0")
        // The spinner is hidden in both onSuccess and onFailure. Other requests toggle the same
        // view, so one finishing can hide it while another is still running.
        loadingView!!.visibility = View.VISIBLE
        Log.e("reqParam", "" + serverURL)
        Constants.getClient().get(context, serverURL, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header?>?,
                responseBody: ByteArray?
            ) {
                loadingView!!.visibility = View.GONE
                try {
                    val resp = String(responseBody!!, StandardCharsets.UTF_8)
                    Log.e("responseworktype", resp)
                    val jsonRootObject = JSONObject(resp)
                    val jsonArray = jsonRootObject.getJSONArray("Data")
                    val jsonObject = jsonArray.getJSONObject(0)
                    val status = jsonObject.getString("Status")
                    if (status.equals("1", ignoreCase = true)) {
                        val len = jsonArray.length()
                        // Each Data element is a work type whose Job array is turned into
                        // JobLocation entries. Each entry carries its parent's WorkTypeID.
                        for (i in 0 until len) {
                            val joblist = ArrayList<JobLocation>()
                            val jobArray = jsonArray.getJSONObject(i).getJSONArray("Job")
                            var j = 0
                            val cnt = jobArray.length()
                            while (j < cnt) {
                                // Job entries without JobID are skipped. For example, a Job array
                                // of three where one lacks JobID gives a joblist of two.
                                if (jobArray.getJSONObject(j).has("JobID")) {
                                    val JobID = jobArray.getJSONObject(j).getString("JobID")
                                    val JobDescription =
                                        jobArray.getJSONObject(j).getString("JobDescription")
                                    val PermitType =
                                        jobArray.getJSONObject(j).getString("PermitType")
                                    val WorkTypeID =
                                        jsonArray.getJSONObject(i).getString("WorkTypeID")
                                    joblist.add(JobLocation(JobID, JobDescription, PermitType, WorkTypeID))
                                }
                                j++
                            }
                            worktypelist.add(
                                WorktypeModel(
                                    jsonArray.getJSONObject(i).getString("WorkTypeID"),
                                    jsonArray.getJSONObject(i).getString("WorkType"),
                                    jsonArray.getJSONObject(i).getString("IsWorkOnPredefinedLocation"),
                                    joblist
                                )
                            )
                            Log.e("worktypelist", "" + worktypelist.size)
                            Log.e("joblistsize", "" + joblist.size)
                        }
                        // A second pass builds the name-to-id map. Because it is a TreeMap, the
                        // dropdown below lists names in sorted order, with case-sensitive String
                        // ordering.
                        var i = 0
                        val cnt = jsonArray.length()
                        while (i < cnt) {
                            val jsonObject1 = jsonArray.getJSONObject(i)
                            worktypemap!![jsonObject1.getString("WorkType")] =
                                jsonObject1.getString("WorkTypeID")
                            i++
                        }
                        // The adapter gets a copy of the keys at this moment. Later changes to
                        // worktypemap do not change the dropdown until work_type_List runs again.
                        val activities: MutableSet<String> = worktypemap!!.keys
                        val array: Array<String?> = java.util.ArrayList(activities).toTypedArray()
                        val typesadapter =
                            ArrayAdapter(context!!, android.R.layout.simple_list_item_1, array)
                        work_type.setThreshold(0)
                        work_type.setAdapter(typesadapter)
                        work_type.setOnTouchListener { v, event ->
                            work_type.showDropDown()
                            false
                        }
                        // The picked text decides which location input is shown: the multi-select
                        // spinner for Cold plus CNG-O&M, the single field otherwise. Everything
                        // below the work type is then cleared.
                        work_type.setOnItemClickListener { parent, view, position, id ->
                            if (permit_type_value.equals(
                                    "cold",
                                    ignoreCase = true
                                ) && work_type.getText().toString()
                                    .equals("CNG-O&M", ignoreCase = true)
                            ) {
                                txtInputLayout!!.visibility = View.GONE
                                spinner_location!!.setVisibility(View.VISIBLE)
                                locationLayout!!.setVisibility(View.VISIBLE)
                            } else {
                                spinner_location!!.setVisibility(View.GONE)
                                locationLayout!!.setVisibility(View.GONE)
                                txtInputLayout!!.visibility = View.VISIBLE
                            }
                            work_type.clearFocus()
                            work_type.setError(null)
                            control_room.clearListSelection()
                            control_room.setAdapter(null)
                            control_room.setText("")
                            job_description.text = ""
                            department.clearListSelection()
                            department.setAdapter(null)
                            department.setText("")
                            location.clearListSelection()
                            location.setAdapter(null)
                            location.setText("")
                            // Restores the normal keyboard, because the control room click may
                            // have set TYPE_NULL for Hot plus CNG-O&M on an earlier pick.
                            location.setInputType(InputType.TYPE_CLASS_TEXT)
                            locationArr.clear()
                            spinner_location!!.setItems(locationArr, false)
                            issuer.clearListSelection()
                            issuer.setAdapter(null)
                            issuer.setText("")
                            reviewer.clearListSelection()
                            reviewer.setAdapter(null)
                            reviewer.setText("")
                            // The text was set by the adapter, so it normally is a key. Its id
                            // becomes work_type_id, which later filters locations and is sent at
                            // submit.
                            if (worktypemap!!.containsKey(work_type.getText().toString())) {
                                work_type_id =
                                    worktypemap!!.get(work_type.getText().toString())!!
                                // first() throws NoSuchElementException if no model has this id.
                                // It finds one because worktypemap and worktypelist are built from
                                // the same response.
                                IsWorkOnPredefinedLocation =
                                    worktypelist.first { it.getWorkTypeID() == work_type_id }
                                        .getIsWorkOnPredefinedLocation()
                                Log.e(
                                    "IsWorkOnPredefinedLocation",
                                    IsWorkOnPredefinedLocation
                                )
                                // control_room_List is requested only for numeric work type ids.
                                // Otherwise the control room dropdown stays empty and checkEmpty
                                // stops at Control Room.
                                if (TextUtils.isDigitsOnly(
                                        worktypemap!!.get(work_type.getText().toString())
                                    )
                                ) {
                                    control_room_List()
                                }
                            } else {
                                job_description!!.text = ""
                            }
                        }
                    } else {
                        // Any status other than "1" shows the server's Response text and leaves
                        // the work type dropdown without an adapter.
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                arg0: Int,
                header: Array<Header?>?,
                data: ByteArray?,
                thrown: Throwable?
            ) {
                loadingView!!.visibility = View.GONE
                thrown!!.printStackTrace()
                DialogUtil.showToast("No response from Server.", context, false)
            }
        })
    }

    /**
     * Loads every location for the user with method 12 into locationlist. The control room click
     * filters this list by work type and control room, so it must arrive before that click to
     * offer any locations.
     */
    private fun getLocationList() {
        // The list is cleared before the request, so a failed load leaves it empty, not stale.
        locationlist.clear()
        val locationmap: TreeMap<String?, String?> = TreeMap<String?, String?>()
        val serverURL: String =
            PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?"
        val params = RequestParams()
        params.put("method", "12")
        params.put("v", AppApiKey.getAPIKey())
        params.put("userid", PreferenceUtil.getInstance(context).getUser_id())
        loadingView!!.visibility = View.VISIBLE
        Log.e("urllocation", serverURL)
        Constants.getClient().get(context, serverURL, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header?>?,
                responseBody: ByteArray?
            ) {
                loadingView!!.visibility = View.GONE
                try {
                    val resp = String(responseBody!!, StandardCharsets.UTF_8)
                    Log.e("responselocation", resp)
                    val jsonRootObject = JSONObject(resp)
                    val jsonArray = jsonRootObject.getJSONArray("Data")
                    val jsonObject = jsonArray.getJSONObject(0)
                    val status = jsonObject.getString("Status")
                    if (status.equals("1", ignoreCase = true)) {
                        // Every element, including element 0, is read as a location. A missing key
                        // throws into the catch and leaves only the entries added so far.
                        val cnt = jsonArray.length()
                        var i = 0
                        while (i < cnt) {
                            val jsonObject1 = jsonArray.getJSONObject(i)
                            val LocationID_str = jsonObject1.getString("LocationID")
                            val Location_str = jsonObject1.getString("Location")
                            val LocationAddress_str = jsonObject1.getString("LocationAddress")
                            val Lat_str = jsonObject1.getString("Lat")
                            val Lng_str = jsonObject1.getString("Lng")
                            val WorkTypeID_str = jsonObject1.getString("WorkTypeID")
                            val ControlRoomID_str = jsonObject1.getString("ControlRoomID")
                            locationlist.add(
                                Location(
                                    LocationID_str,
                                    Location_str,
                                    LocationAddress_str,
                                    Lat_str,
                                    Lng_str,
                                    WorkTypeID_str,
                                    ControlRoomID_str
                                )
                            )
                            locationmap[jsonObject1.getString("Location")] =
                                jsonObject1.getString("LocationID")
                            i++
                        }
                        // The complete list is also handed to PreferenceUtil.setLocList after
                        // parsing.
                        PreferenceUtil.getInstance(this@InsertPhysicalActivity.context)
                            .setLocList(locationlist)
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                arg0: Int,
                header: Array<Header?>?,
                data: ByteArray?,
                thrown: Throwable?
            ) {
                thrown!!.printStackTrace()
                loadingView!!.visibility = View.GONE
                DialogUtil.showToast("No response from Server", context, false)
            }
        })
    }

    /**
     * Loads the control rooms for the picked work type id with method 2 and refills controlroommap
     * and the control room adapter. The touch listener from onCreate opens the list.
     */
    private fun control_room_List() {
        val serverURL: String =
            PreferenceUtil.getInstance(context).getWebsiteUrl() + "mobilelistener.aspx?"
        val params = RequestParams()
        params.put("method", "2")
        // The id is looked up from the current work type text, which the work type click has just
        // confirmed is a key.
        params.put("worktypeid", worktypemap!!.get(work_type.getText().toString()))
        params.put("v", AppApiKey.getAPIKey())
        params.put("userid", "0")
        Log.e("requestParams", "" + serverURL)
        loadingView!!.visibility = View.VISIBLE
        Constants.getClient().get(context, serverURL, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header?>?,
                responseBody: ByteArray?
            ) {
                loadingView!!.visibility = View.GONE
                try {
                    val resp = String(responseBody!!, StandardCharsets.UTF_8)
                    Log.e("controlroomres", "$resp")
                    val jsonRootObject = JSONObject(resp)
                    val jsonArray = jsonRootObject.getJSONArray("Data")
                    val jsonObject = jsonArray.getJSONObject(0)
                    val status = jsonObject.getString("Status")
                    if (status.equals("1", ignoreCase = true)) {
                        // The map is replaced only on success, so after a failure the rooms from
                        // the previous work type remain selectable.
                        controlroommap = TreeMap()
                        val cnt = jsonArray.length()
                        var j = 0
                        while (j < cnt) {
                            val jsonObject1 = jsonArray.getJSONObject(j)
                            val model = ControlRoomModel()
                            model.setControlRoomID(jsonObject1.getString("ControlRoomID"))
                            model.setControlRoom(jsonObject1.getString("ControlRoom"))
                            model.setAddress(jsonObject1.getString("Address"))
                            model.setEccMobileNo(jsonObject1.getString("EccMobileNo"))
                            model.setNearestCngPngStation(jsonObject1.getString("NearestCngPngStation"))
                            // Keyed by the room name, so the dropdown text leads back to the
                            // model. Two rooms with the same name keep only the later one.
                            controlroommap!![jsonObject1.getString("ControlRoom")] = model
                            j++
                        }
                        val activities: MutableSet<String> = controlroommap!!.keys
                        val array: Array<String> =
                            ArrayList<String>(activities).toTypedArray()
                        val typesadapter = ArrayAdapter(
                            this@InsertPhysicalActivity.context,
                            android.R.layout.simple_list_item_1,
                            array
                        )
                        control_room.threshold = 0
                        control_room.setAdapter<ArrayAdapter<String>>(typesadapter)
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                arg0: Int,
                header: Array<Header?>?,
                data: ByteArray?,
                thrown: Throwable?
            ) {
                loadingView!!.visibility = View.GONE
                thrown!!.printStackTrace()
                DialogUtil.showToast("No response from Server.", context, false)
            }
        })
    }

    /**
     * Loads departments with method 5 and the user id only. The list does not depend on the
     * control room, even though only a control room pick requests it.
     */
    private fun department_List() {
        /*
         * ---------------------------------------------------------------------------
         * Getting website address to get data from server.
         * ---------------------------------------------------------------------------
         */
        val serverURL: String =
            PreferenceUtil.getInstance(context!!).websiteUrl + "mobilelistener.aspx?"
        val params = RequestParams()
        params.put("method", "5")
        params.put("v", AppApiKey.getAPIKey())
        params.put("userid", PreferenceUtil.getInstance(applicationContext).user_id)
        loadingView!!.visibility = View.VISIBLE
        Constants.getClient().get(context, serverURL, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header?>?,
                responseBody: ByteArray?
            ) {
                loadingView!!.visibility = View.GONE
                try {
                    val resp = String(responseBody!!, StandardCharsets.UTF_8)
                    val jsonRootObject = JSONObject(resp)
                    val jsonArray = jsonRootObject.getJSONArray("Data")
                    val jsonObject = jsonArray.getJSONObject(0)
                    val status = jsonObject.getString("Status")
                    if (status.equals("1", ignoreCase = true)) {
                        // The department map is replaced with a fresh TreeMap, so names appear
                        // sorted in the dropdown and a duplicate name keeps the last id.
                        departmentmap = TreeMap()
                        val len = jsonArray.length()
                        for (i in 0 until len) {
                            val jsonObject_1 = jsonArray.getJSONObject(i)
                            departmentmap!![jsonObject_1.getString("DepartmentName")] =
                                jsonObject_1.getString("DepartmentID")
                        }
                        val activities: Set<String> = departmentmap!!.keys
                        val array: Array<String> =
                            ArrayList<String>(activities).toTypedArray()
                        val typesadapter = ArrayAdapter(
                            this@InsertPhysicalActivity.context,
                            android.R.layout.simple_list_item_1,
                            array
                        )
                        department.threshold = 0
                        department.setAdapter(typesadapter)
                        department.setOnTouchListener { v, event ->
                            department.showDropDown()
                            false
                        }
                        // Clears the error once a department is picked. The department text is
                        // read again at submit through departmentmap.
                        department.setOnItemClickListener { parent, view, position, id ->
                            department.clearFocus()
                            department.error = null
                            TextUtils.isDigitsOnly(departmentmap!![department.text.toString()])
                        }
                    } else {
                        DialogUtil.showDialogOK(null, jsonObject.getString("Response"), context)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(
                arg0: Int,
                header: Array<Header?>?,
                data: ByteArray?,
                thrown: Throwable?
            ) {
                loadingView!!.visibility = View.GONE
                thrown!!.printStackTrace()
                DialogUtil.showToast("No response from Server", context, false)
            }
        })
    }

    /**
     * Location updates still running when the screen is left are removed here, since nothing
     * requests them again.
     */
    override fun onDestroy() {
        super.onDestroy()
        mFusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Handles only the camera request code. Results for other codes go no further than the
     * superclass call.
     */
    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Permission_CODE) {
            // A denial starts the same request again, so the user is asked once more after each
            // denial. An empty result array, as from a cancelled request, asks nothing more.
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    Permission_CODE
                )
            }
        }
    }
}
