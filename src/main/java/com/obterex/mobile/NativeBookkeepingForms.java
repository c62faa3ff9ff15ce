/*
 * Runs a modal Android editor for manual bookkeeping entries and for per-project allocation
 * settings, and posts each change to one server endpoint. journal, projectBasis and projectDates
 * set the mode and a JSON draft, then show builds the dialog from that draft. On save, capture
 * copies the controls back into the draft, buildRecord checks it and shapes a record, and send
 * posts it inside an action command. The busy, pending and stale flags decide what updateControls
 * enables. saveState and restoreState carry the mode, draft, project, pending request and stale
 * flag across a Bundle, so an unconfirmed request can be sent again unchanged.
 */
package com.obterex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one activity and shows at most one editor at a time; every entry point
 * returns early while isOpen is true.
 */
final class NativeBookkeepingForms {
    private static final String PATH = "/api/admin/pembukuan";
    /**
     * Bundle key under which saveState stores its JSON snapshot and from which restoreState reads
     * it.
     */
    private static final String STATE = "adminBookkeeping.editor";
    /**
     * KINDS and LABELS are parallel arrays: the kind spinner shows LABELS, and its selected
     * position indexes KINDS, so both must keep the same order and length.
     */
    private static final String[] KINDS = {"revenue","direct_cost","building","office","other_shared","cash_in","cash_out","tax_out","tax_in"};
    private static final String[] LABELS = {"Pendapatan proyek","Beban langsung proyek","IPL gedung","Biaya kantor","Biaya bersama lainnya","Uang masuk","Uang keluar","Faktur pajak keluaran","Faktur pajak masukan"};

    private final Activity activity;
    private final ApiClient api;
    private final Runnable changed;
    /**
     * Maps each draft key to its input. Insertion order follows the order show adds controls, and
     * capture walks every entry.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    /**
     * Parallel to the project spinner's labels. Index 0 is the empty id, which means no project.
     */
    private final List<String> projectIds = new ArrayList<>();
    private JSONArray projects = new JSONArray();
    private JSONObject draft = new JSONObject();
    private String mode = "";
    /**
     * True while a POST is in flight. It blocks submit, void, closing and a second send.
     */
    private boolean busy;
    /**
     * Set after a 409 response. Save and void stay blocked until the editor is closed and reopened
     * with fresh data.
     */
    private boolean stale;
    /**
     * The exact request last sent and not yet confirmed. It is kept after network, 5xx, 408 and
     * 429 failures so Save resends it unchanged, and it is cleared after other 4xx responses.
     */
    private JSONObject pending;
    /**
     * Copy of the project row in the two settings modes, used for the header and notes. It is null
     * in journal mode.
     */
    private JSONObject project;
    private AlertDialog dialog;
    private AlertDialog confirmation;
    private LinearLayout content;
    private TextView error;
    private TextView hint;
    private TextView referenceLabel;
    private TextView amountLabel;
    private Button voidButton;
    private Spinner kindPicker;
    private Spinner projectPicker;
    private LinearLayout projectBlock;
    private LinearLayout taxBlock;
    NativeBookkeepingForms(Activity activity, ApiClient api, Runnable changed) { this.activity=activity; this.api=api; this.changed=changed; }
    void setProjects(JSONArray value) { projects = value == null ? new JSONArray() : value; }
    boolean isOpen() { return dialog != null && dialog.isShowing(); }

    /**
     * Opens the journal editor for a new entry when source is null, or for a copy of an existing
     * entry.
     */
    void journal(String kind, JSONObject source, JSONArray projectRows, String preferredMonth, String preferredProject) {
        if (isOpen()) return;
        // Only entries whose source is "manual" and whose version is at least 1 can be edited.
        // Other entries show a toast and open nothing.
        if (source != null && (!"manual".equals(text(source, "source")) || source.optInt("version") < 1)) {
            Toast.makeText(activity, "Catatan otomatis mengikuti data sumbernya.", Toast.LENGTH_SHORT).show();
            return;
        }
        setProjects(projectRows);
        mode = "journal";
        // The draft is a deep copy, so edits never change the caller's source object.
        draft = copy(source);
        if (source == null) {
            put(draft, "id", UUID.randomUUID().toString());
            put(draft, "version", 0);
            put(draft, "kind", Arrays.asList(KINDS).contains(kind) ? kind : "revenue");
            String today = GanttDateModel.formatDay(GanttDateModel.todayWib(System.currentTimeMillis()));
            // Uses today when no preferred month is given or when today falls in that month.
            // Otherwise it uses the first day of preferredMonth, which must be the prefix of a day
            // string up to the hyphen.
            put(draft, "date", preferredMonth == null || preferredMonth.isEmpty() || today.startsWith(preferredMonth+"-") ? today : preferredMonth+"-01");
            put(draft, "projectId", preferredProject);
        }
        show();
    }
    void projectBasis(JSONObject row) { startProject(row, "projectBasis", "basisId", "basisVersion"); }
    void projectDates(JSONObject row) { startProject(row, "projectDates", "datesId", "datesVersion"); }
    /**
     * Both settings modes key the draft to the project row. A row without an id opens nothing.
     */
    private void startProject(JSONObject row, String type, String idKey, String versionKey) {
        if (isOpen() || row == null || text(row,"id").isEmpty()) return;
        project = copy(row); mode = type; draft = new JSONObject();
        // Reuses the row's existing settings id when there is one, otherwise it makes a new UUID.
        // A version of 0 marks a setting not saved yet, and show then offers no void button.
        String draftId = text(row, idKey); put(draft,"id", draftId.isEmpty() ? UUID.randomUUID().toString() : draftId);
        put(draft,"version", row.optInt(versionKey, 0)); put(draft,"projectId", text(row,"id"));
        // In projectBasis mode the override values seed the fields. In projectDates mode the row's
        // current start and end dates seed them.
        if ("projectBasis".equals(mode)) { put(draft,"contractValue", text(row,"overrideValue")); put(draft,"durationDays", text(row,"overrideDurationDays")); }
        else { put(draft,"startDate", text(row,"startDate")); put(draft,"endDate", text(row,"endDate")); }
        show();
    }

    /**
     * capture runs first so text typed but not yet saved survives. Null project or pending values
     * are stored as JSON null, and optJSONObject reads those back as null.
     */
    void saveState(Bundle state) {
        if (!isOpen()) return; capture();
        JSONObject saved = new JSONObject(); put(saved,"mode",mode); put(saved,"draft",draft); put(saved,"project",project); put(saved,"pending",pending); put(saved,"stale",stale); state.putString(STATE, saved.toString());
    }
    void restoreState(Bundle state) {
        if (state == null || isOpen()) return; String raw = state.getString(STATE); if (raw == null) return;
        // Only the three known modes reopen the editor. A snapshot with any other mode is ignored.
        try { JSONObject saved = new JSONObject(raw); mode = text(saved,"mode"); if (!mode.equals("journal") && !mode.equals("projectBasis") && !mode.equals("projectDates")) return;
            // getJSONObject throws when the draft is missing, and the catch then resets the
            // editor. A restored pending request shows a prompt to resend that same request.
            draft = saved.getJSONObject("draft"); project = saved.optJSONObject("project"); pending = saved.optJSONObject("pending"); stale=saved.optBoolean("stale"); show(); if (pending != null) status("Pengiriman sebelumnya belum terkonfirmasi. Periksa ulang untuk meneruskan permintaan yang sama.");
        } catch (JSONException ignored) { close(); }
    }
    /**
     * Dismisses the confirmation before the editor and nulls the dialog. isOpen then turns false,
     * and any late response fails the dialog != target check in send.
     */
    void close() { if (confirmation != null) confirmation.dismiss(); confirmation=null; if (dialog != null) dialog.dismiss(); dialog=null; mode=""; draft=new JSONObject(); project=null; pending=null; busy=false; stale=false; fields.clear(); kindPicker=null; projectPicker=null; voidButton=null; }

    /**
     * Rebuilds every control from the draft. Clearing fields and the pickers first lets capture
     * read only the controls of the current dialog.
     */
    private void show() {
        content = NativeUi.column(activity); content.setFocusableInTouchMode(true); int pad = NativeUi.dp(activity, 18f); content.setPadding(pad, pad/2, pad, pad); fields.clear(); kindPicker=null; projectPicker=null; voidButton=null;
        String title;
        if ("journal".equals(mode)) {
            title = draft.optInt("version") > 0 ? "Ubah pencatatan" : "Tambah pencatatan"; journalFields();
        }
        else {
            title = "projectBasis".equals(mode) ? "Dasar pembagian proyek" : "Periode alokasi proyek"; label(content, text(project,"code") + " · " + text(project,"title")); settingsFields();
        }
        // The void action appears only for records already saved (version above 0). Its label and
        // meaning depend on the mode.
        if (draft.optInt("version") > 0) {
            String voidLabel = "journal".equals(mode) ? "Batalkan pencatatan" : "projectBasis".equals(mode) ? "Gunakan data otomatis" : "Gunakan jadwal proyek";
            voidButton = NativeUi.smallButton(activity, voidLabel, () -> confirmVoid(voidLabel)); content.addView(voidButton);
        }
        error = NativeUi.text(activity, "", 14, NativeUi.DANGER, false); error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); content.addView(error);
        ScrollView scroll = new ScrollView(activity); scroll.addView(content);
        dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll).setNegativeButton("Tutup", null).setPositiveButton("Simpan", null).create();
        // Button listeners are set after show because AlertDialog creates its buttons then.
        // Overriding them also stops the dialog from closing on its own, so a failed save keeps
        // the form open.
        dialog.setOnCancelListener(d -> finishEditor()); dialog.show(); dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> finishEditor()); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> submit());
        // updateControls runs last so the restored busy, pending and stale flags decide which
        // controls are enabled.
        if (stale) status("Catatan telah berubah. Tutup formulir untuk memuat versi terbaru."); updateControls();
    }

    private void journalFields() {
        // A draft kind not in KINDS gives index -1, and Math.max turns that into 0, which is
        // revenue.
        label(content, "Jenis pencatatan"); kindPicker = NativeUi.spinner(activity, LABELS); content.addView(kindPicker); kindPicker.setSelection(Math.max(0, Arrays.asList(KINDS).indexOf(text(draft,"kind"))));
        dateField("Tanggal transaksi / faktur", "date", false);
        projectBlock = NativeUi.column(activity); content.addView(projectBlock); label(projectBlock, "Proyek"); List<String> labels=new ArrayList<>(); labels.add("Tanpa proyek / kantor"); projectIds.clear(); projectIds.add("");
        // Null rows are skipped in both lists together, so each label index still matches its id
        // index.
        for (int i=0;i<projects.length();i++) { JSONObject row=projects.optJSONObject(i); if (row != null) { projectIds.add(text(row,"id")); labels.add(text(row,"code")+" · "+text(row,"title")); } }
        // A draft project missing from the current list is appended with its raw id as its label,
        // so the selection is kept rather than reset to no project.
        String selected=text(draft,"projectId"); if (!selected.isEmpty() && !projectIds.contains(selected)) { projectIds.add(selected); labels.add(selected); }
        projectPicker=NativeUi.spinner(activity,labels.toArray(new String[0])); projectPicker.setSelection(Math.max(0,projectIds.indexOf(selected))); projectBlock.addView(projectPicker);
        // The amount and reference labels are kept so updateKind can rename them when a tax kind
        // is chosen.
        field(content,"Uraian","description",false,1000); amountLabel=label(content,"Nominal (Rp)"); input(content,"amount",true,16); referenceLabel=label(content,"Nomor bukti / invoice"); input(content,"reference",false,160);
        taxBlock=NativeUi.column(activity); content.addView(taxBlock); field(taxBlock,"PPN (Rp)","vat",true,16); field(taxBlock,"PPh dipotong / dipungut (Rp)","withholding",true,16);
        field(content,"Klien / pemasok / pihak terkait","counterparty",false,200); hint=NativeUi.text(activity, "", 13, NativeUi.MUTED, false); content.addView(hint);
        // updateKind is called once directly so the visibility matches the initial kind before any
        // spinner event arrives.
        kindPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long id){updateKind();}public void onNothingSelected(AdapterView<?> parent){}}); updateKind();
    }
    /**
     * Falls back to the draft's kind, then to revenue, when the spinner reports no valid position.
     */
    private String selectedKind() { int index=kindPicker.getSelectedItemPosition(); if (index >= 0 && index < KINDS.length) return KINDS[index]; String selected=text(draft,"kind"); return Arrays.asList(KINDS).contains(selected) ? selected : "revenue"; }
    /**
     * Shared kinds hide the project block, and tax kinds show the VAT and withholding block and
     * rename the amount and reference labels. Hidden fields are still captured, but buildRecord
     * drops projectId for shared kinds and sends 0 tax for non-tax kinds.
     */
    private void updateKind() { if (kindPicker == null) return; String kind=selectedKind(); boolean tax=isTax(kind); projectBlock.setVisibility(isShared(kind)?View.GONE:View.VISIBLE); taxBlock.setVisibility(tax?View.VISIBLE:View.GONE); referenceLabel.setText(tax?"Nomor faktur pajak (wajib)":"Nomor bukti / invoice"); amountLabel.setText(tax?"Dasar pengenaan pajak (Rp)":"Nominal (Rp)"); hint.setText(tax?"Isi sesuai bukti pajak. Pendapatan, beban, dan pembayaran terkait dicatat terpisah.":isShared(kind)?"Biaya dibagikan ke proyek aktif berdasarkan bobot nilai kontrak dan durasi. Catat pembayaran sebagai uang keluar kantor.":isDirect(kind)?"Pilih proyek untuk pengakuan pendapatan atau beban. Pembayaran dicatat melalui uang masuk atau uang keluar.":"Isi jumlah yang diterima atau dibayar. Kosongkan proyek untuk transaksi kas kantor."); }
    /**
     * A null poSubtotal shows a placeholder text. Otherwise the subtotal is formatted with
     * Indonesian digit grouping.
     */
    private void settingsFields() { note("Jadwal proyek  " + text(project,"scheduledStartDate") + " – " + text(project,"scheduledEndDate")); if ("projectBasis".equals(mode)) { String po=text(project,"approvedPoNumber"), subtotal=project.isNull("poSubtotal")?"Belum tersedia":"Rp"+NumberFormat.getIntegerInstance(new Locale("id","ID")).format(project.optLong("poSubtotal")); note("Subtotal PO disetujui  "+subtotal+(po.isEmpty()?"":" · "+po)); field(content,"Nilai kontrak sebelum PPN (Rp)","contractValue",true,16); field(content,"Durasi kontrak (hari kalender)","durationDays",true,7); note("Isi nilai atau durasi sesuai kontrak. Kolom kosong mengikuti subtotal PO atau jadwal proyek. Perubahan menghitung ulang alokasi bulan terkait."); }
        else { dateField("Tanggal mulai alokasi","startDate",false); dateField("Tanggal akhir alokasi","endDate",true); note("Kosongkan tanggal akhir jika proyek masih berjalan. Periode ini menentukan bulan yang menerima alokasi biaya bersama."); } }
    /**
     * The field is not focusable, so dates are entered only through the picker. The picker opens
     * on the field's date, or on today when parseDay rejects the text, and it reads fixed
     * yyyy-MM-dd positions. DatePickerDialog months are 0-based, so month 3 in the text opens as
     * picker month 2, and picking it writes 03 back. Only open-ended fields get the clear button.
     */
    private void dateField(String title,String key,boolean allowOpen) { label(content,title); EditText field=input(content,key,false,10); field.setHint(allowOpen?"Terbuka / pilih tanggal":"Pilih tanggal"); field.setFocusable(false); field.setOnClickListener(v->{ String raw=field.getText().toString(); try { GanttDateModel.parseDay(raw); } catch(IllegalArgumentException ignored) { raw=GanttDateModel.formatDay(GanttDateModel.todayWib(System.currentTimeMillis())); } DatePickerDialog picker=new DatePickerDialog(activity,(view,year,month,day)->field.setText(String.format(Locale.ROOT,"%04d-%02d-%02d",year,month+1,day)),Integer.parseInt(raw.substring(0,4)),Integer.parseInt(raw.substring(5,7))-1,Integer.parseInt(raw.substring(8,10))); if(allowOpen)picker.setButton(DatePickerDialog.BUTTON_NEUTRAL,"Kosongkan",(d,i)->field.setText("")); picker.show(); }); }
    private TextView label(LinearLayout parent, String text) { TextView view=NativeUi.text(activity,text,14,NativeUi.INK,true); parent.addView(view); return view; }
    private void note(String text) { content.addView(NativeUi.text(activity,text,13,NativeUi.MUTED,false)); }
    private void field(LinearLayout parent,String title,String key,boolean numeric,int max){label(parent,title);input(parent,key,numeric,max);}
    /**
     * Numeric fields use the number input class, and every field gets a length cap. Its start text
     * comes from the draft, and it is registered in fields under its key.
     */
    private EditText input(LinearLayout parent,String key,boolean numeric,int max){int type=numeric?InputType.TYPE_CLASS_NUMBER:InputType.TYPE_CLASS_TEXT;if(key.equals("description"))type|=InputType.TYPE_TEXT_FLAG_MULTI_LINE;EditText field=NativeUi.field(activity,numeric?"0":"",type,text(draft,key));field.setTag("bookkeeping."+key);field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});parent.addView(field);fields.put(key,field);return field;}
    /**
     * Writes the trimmed text of every registered field into the draft, hidden ones included. The
     * pickers then supply kind and projectId, and a picker position outside projectIds leaves the
     * draft's projectId unchanged.
     */
    private void capture(){for(Map.Entry<String,EditText>e:fields.entrySet())put(draft,e.getKey(),e.getValue().getText().toString().trim());if(kindPicker!=null)put(draft,"kind",selectedKind());if(projectPicker!=null){int i=projectPicker.getSelectedItemPosition();if(i>=0&&i<projectIds.size())put(draft,"projectId",projectIds.get(i));}}
    /**
     * With a pending request, Save resends it as it is, ignoring any newer input, so the same id
     * and version are retried. Validation errors appear in the status text and nothing is sent.
     */
    private void submit(){if(busy||stale)return;if(pending!=null){send(pending);return;}capture();try{send(command(mode,buildRecord(mode,draft)));}catch(IllegalArgumentException e){status(e.getMessage());}}
    /**
     * Journal checks run in order: kind, project for direct kinds, date, description, tax
     * reference, then the amounts. parseDay is called only for its check, and any
     * IllegalArgumentException becomes the status message. An empty amount counts as 0, so a tax
     * entry with amount "" and VAT "11" passes, while every amount being 0 fails.
     */
    static JSONObject buildRecord(String mode,JSONObject input){JSONObject record=identity(input);String projectId=text(input,"projectId");if(mode.equals("journal")){String kind=text(input,"kind");if(!Arrays.asList(KINDS).contains(kind))throw new IllegalArgumentException("Pilih jenis pencatatan.");if(isDirect(kind)&&projectId.isEmpty())throw new IllegalArgumentException("Pilih proyek untuk pendapatan atau beban langsung.");String date=text(input,"date");GanttDateModel.parseDay(date);String description=text(input,"description");if(description.isEmpty())throw new IllegalArgumentException("Isi uraian transaksi.");boolean tax=isTax(kind);String reference=text(input,"reference");if(tax&&reference.isEmpty())throw new IllegalArgumentException("Isi nomor faktur pajak.");long amount=integer(input,"amount","Nominal",9007199254740991L),vat=tax?integer(input,"vat","PPN",9007199254740991L):0,withholding=tax?integer(input,"withholding","PPh",9007199254740991L):0;if(amount==0&&vat==0&&withholding==0)throw new IllegalArgumentException("Isi nominal di atas nol.");put(record,"kind",kind);put(record,"source","manual");put(record,"date",date);put(record,"projectId",isShared(kind)||projectId.isEmpty()?null:projectId);put(record,"description",description);put(record,"amount",amount);put(record,"vat",vat);put(record,"withholding",withholding);put(record,"reference",reference);put(record,"counterparty",text(input,"counterparty"));return record;}
        // In projectDates mode the end date is optional and may equal the start date. An empty end
        // date is sent as JSON null.
        if(projectId.isEmpty())throw new IllegalArgumentException("Proyek tidak tersedia.");put(record,"projectId",projectId);if(mode.equals("projectDates")){String start=text(input,"startDate"),end=text(input,"endDate");GanttDateModel.parseDay(start);if(!end.isEmpty()&&GanttDateModel.parseDay(end)<GanttDateModel.parseDay(start))throw new IllegalArgumentException("Tanggal akhir mendahului tanggal awal.");put(record,"startDate",start);put(record,"endDate",end.isEmpty()?null:end);return record;}
        // Each empty value is sent as null. At least one of the two must be given, otherwise the
        // user is pointed to the void action.
        if(!mode.equals("projectBasis"))throw new IllegalArgumentException("Jenis pencatatan tidak dikenali.");Long contractValue=optionalPositive(input,"contractValue","Nilai kontrak",9007199254740991L),days=optionalPositive(input,"durationDays","Durasi kontrak",3652059L);if(contractValue==null&&days==null)throw new IllegalArgumentException("Isi nilai atau durasi kontrak, atau gunakan data otomatis.");put(record,"contractValue",contractValue);put(record,"durationDays",days);return record;}
    /**
     * Returns null for an empty field, so "not set" stays distinct from 0, which is rejected.
     */
    private static Long optionalPositive(JSONObject object,String key,String label,long max){if(text(object,key).isEmpty())return null;long value=integer(object,key,label,max);if(value==0)throw new IllegalArgumentException(label+" harus lebih besar dari nol.");return value;}
    /**
     * Accepts ASCII digits only, so "-5", "1.000" and "1e3" fail, and "0012" gives 12. A value
     * above the limit and a parseLong overflow both give the same message.
     */
    private static long integer(JSONObject object,String key,String label,long limit){String raw=text(object,key);if(raw.isEmpty())return 0;try{if(!raw.matches("[0-9]+"))throw new NumberFormatException();long value=Long.parseLong(raw);if(value>limit)throw new NumberFormatException();return value;}catch(NumberFormatException e){throw new IllegalArgumentException("Periksa "+label.toLowerCase(new Locale("id","ID"))+". Gunakan bilangan bulat.");}}
    private static boolean isDirect(String kind){return kind.equals("revenue")||kind.equals("direct_cost");}
    private static boolean isShared(String kind){return kind.equals("building")||kind.equals("office")||kind.equals("other_shared");}
    private static boolean isTax(String kind){return kind.equals("tax_in")||kind.equals("tax_out");}
    /**
     * Every record and void command carries the draft's id and version. send accepts a reply only
     * when it returns that id at version + 1.
     */
    private static JSONObject identity(JSONObject input){JSONObject record=new JSONObject();put(record,"id",text(input,"id"));put(record,"version",input.optInt("version",0));return record;}
    private static JSONObject command(String action,JSONObject record){JSONObject value=new JSONObject();put(value,"action",action);put(value,"record",record);return value;}
    /**
     * Blocked while a request is busy, pending or stale. The void command sends only the identity,
     * with action voidJournal, voidProjectBasis or voidProjectDates to match the mode.
     */
    private void confirmVoid(String title){if(busy||pending!=null||stale)return;boolean journal=mode.equals("journal");String action=journal?"voidJournal":mode.equals("projectBasis")?"voidProjectBasis":"voidProjectDates";confirmation=new AlertDialog.Builder(activity).setTitle(title+"?").setMessage(journal?"Nilai pencatatan ini akan dikeluarkan dari laporan.":"Alokasi dan laba pada bulan terkait akan dihitung ulang menggunakan data proyek.").setNegativeButton("Kembali",null).setPositiveButton("Ya, lanjutkan",(d,w)->send(command(action,identity(draft)))).show();}
    // The request stays pending until the server confirms the same record id at the next version.
    private void send(JSONObject request){if(busy||!isOpen())return;pending=request;busy=true;status("");updateControls();AlertDialog target=dialog;api.request("POST",PATH,request,new ApiClient.Callback(){public void success(JSONObject response){if(dialog!=target)return;JSONObject record=request.optJSONObject("record");if(!response.optBoolean("ok")||record==null||!text(record,"id").equals(text(response,"id"))||response.optInt("version",-1)!=record.optInt("version")+1){failure(0,"Respons konfirmasi belum lengkap.");return;}close();Toast.makeText(activity,"Pembukuan diperbarui.",Toast.LENGTH_SHORT).show();changed.run();}public void failure(int status,String message){if(dialog!=target)return;busy=false;if(status==401||status==403){close();changed.run();return;}if(status==409){pending=null;stale=true;status(message+" Tutup formulir untuk memuat data terbaru.");}else if(status>=400&&status<500&&status!=408&&status!=429){pending=null;status(message);}else status("Penyimpanan belum terkonfirmasi. Periksa ulang dengan data yang sama.");updateControls();}});}
    /**
     * Ignored while busy, so the request in flight keeps its dialog. When a request went
     * unconfirmed or the data is stale, changed runs so the caller reloads.
     */
    private void finishEditor(){if(busy)return;boolean refresh=pending!=null||stale;close();if(refresh)changed.run();}
    private void status(String message){if(error!=null)error.setText(message);}
    /**
     * Inputs are editable only when no request is busy, pending or stale. Save stays enabled while
     * a request is pending so it can resend, is disabled when stale, and its label shows the
     * state.
     */
    private void updateControls(){if(!isOpen())return;boolean active=!busy&&pending==null&&!stale;for(EditText field:fields.values())field.setEnabled(active);if(projectPicker!=null)projectPicker.setEnabled(active);if(kindPicker!=null)kindPicker.setEnabled(active);if(voidButton!=null)voidButton.setEnabled(active);dialog.setCancelable(!busy);dialog.setCanceledOnTouchOutside(false);Button save=dialog.getButton(DialogInterface.BUTTON_POSITIVE);save.setEnabled(!busy&&!stale);save.setText(busy?"Menyimpan…":pending!=null?"Periksa ulang":"Simpan");dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(!busy);}
    /**
     * copy round-trips through a string to make a deep copy. put stores null as JSONObject.NULL so
     * the key goes out as explicit null, and text returns a trimmed value or "" for a null object,
     * a missing key or JSON null.
     */
    private static JSONObject copy(JSONObject value){try{return value==null?new JSONObject():new JSONObject(value.toString());}catch(JSONException e){throw new IllegalArgumentException("Catatan tidak valid.");}}private static void put(JSONObject object,String key,Object value){try{object.put(key,value==null?JSONObject.NULL:value);}catch(JSONException e){throw new IllegalArgumentException("Isian tidak valid.");}}private static String text(JSONObject object,String key){return object==null||object.isNull(key)?"":object.optString(key,"").trim();}
}
