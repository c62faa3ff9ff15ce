/*
 * Drives the administrator payroll screen inside a host container, moving between a paginated
 * history list, an editor for one salary slip, and a pending-save screen. Reads come from the GET
 * endpoint and populate `response`, and the next screen is chosen by state: `pending` shows the
 * save screen, `draft` shows the editor, otherwise the history list is shown. Writes are queued as
 * a `pending` command and POSTed, then retried with the same body until the server confirms the
 * next version. A `sequence` counter is bumped on every request, open, close and access loss, and
 * callbacks compare their ticket to it so stale responses are dropped. The host calls `show`,
 * `close`, `handleBack` and the save/restore methods.
 */
package com.obterex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Employer salary ledger for administrators only. */
public final class NativePayrollWorkspace {
    private static final String READ = "/api/admin/pembukuan/mobile?section=payroll";
    private static final String WRITE = "/api/admin/pembukuan";
    private static final Locale ID = new Locale("id", "ID");
    private static final TimeZone WIB = TimeZone.getTimeZone("Asia/Jakarta");
    private static final String[] MONTHS = {"Januari","Februari","Maret","April","Mei","Juni","Juli","Agustus","September","Oktober","November","Desember"};
    /**
     * Parallel to LABELS: index i of each array names the same salary component, and `components`
     * relies on this fixed order for its indices 0 to 4.
     */
    private static final String[] AMOUNTS = {"base","allowance","bonus","employerCost","deductions"};
    private static final String[] LABELS = {"Gaji pokok","Tunjangan","Bonus / lembur","Iuran pemberi kerja","Potongan karyawan"};
    /**
     * Upper bound for each single amount and for the computed employer cost; any amount above it
     * is rejected in `components`.
     */
    private static final long MAX_RUPIAH = 9_007_199_254_740_991L;
    private final Activity activity; private final ApiClient api; private final LinearLayout container; private final Runnable back; private final String role;
    private final NumberFormat format = NumberFormat.getIntegerInstance(ID);
    /**
     * `month` is either a "YYYY-MM" filter or empty, meaning all months; `notice` carries a status
     * or error message across screen rebuilds.
     */
    private LinearLayout body; private AlertDialog dialog; private String month = thisMonth(); private String notice = "";
    /**
     * `draft` is the slip being edited as raw strings, `pending` is the queued write command, and
     * the three views exist only while the editor is shown.
     */
    private JSONObject response, draft, pending; private TextView liveCost, liveNet, feedback;
    /**
     * `sequence` is the ticket counter that decides which async callback may still act; `dirty`
     * marks unsaved edits and `conflict` marks a 409 rejection.
     */
    private int page = 1, sequence; private boolean loading, busy, closed, dirty, conflict;

    public NativePayrollWorkspace(Activity activity, ApiClient api, LinearLayout container, Runnable back, String role) {
        this.activity=activity; this.api=api; this.container=container; this.back=back; this.role=role;
    }
    /**
     * Only the role "admin" may load data; any other role gets the forbidden screen without a
     * request.
     */
    public void show(){ closed=false; if(!"admin".equals(role)){ forbidden("Gaji karyawan hanya tersedia untuk administrator."); return; } load(false); }
    /**
     * Background refresh runs only when the history list is idle and visible: no edit, queued
     * save, open dialog or request in progress, and the window has focus.
     */
    public void refreshReadOnly(){ if (closed || loading || busy || draft != null || pending != null || dialog != null || response == null || body == null || !body.isAttachedToWindow() || !activity.hasWindowFocus()) return; load(true); }
    /**
     * Incrementing `sequence` makes `valid` reject every callback still in flight.
     */
    public void close(){ closed=true; sequence++; busy=false; if(dialog!=null) dialog.dismiss(); dialog=null; }
    /**
     * Draft and pending commands are stored as JSON text so an unconfirmed save survives
     * recreation and can be resent.
     */
    public void saveState(Bundle state){ state.putString("payroll.month", month); state.putInt("payroll.page",page); if(draft!=null) state.putString("payroll.draft",draft.toString()); if(pending!=null) state.putString("payroll.pending",pending.toString()); state.putBoolean("payroll.dirty",dirty); state.putBoolean("payroll.conflict",conflict); }
    /**
     * A saved month is accepted if it is empty (all months) or passes `validMonth`; unparseable
     * draft or pending JSON becomes null, and page is clamped to at least 1.
     */
    public void restoreState(Bundle state){ if(state==null||!"admin".equals(role)) return; String saved=state.getString("payroll.month",month); if(saved!=null&&(saved.isEmpty()||validMonth(saved))) month=saved; page=Math.max(1,state.getInt("payroll.page",1)); draft=parse(state.getString("payroll.draft")); pending=parse(state.getString("payroll.pending")); dirty=state.getBoolean("payroll.dirty"); conflict=state.getBoolean("payroll.conflict"); if(conflict) notice="Catatan telah berubah. Muat ulang riwayat untuk membuka versi terbaru."; }
    /**
     * Returns true when the back press was consumed. A clean draft or a conflicted one leaves at
     * once, while a dirty draft asks for confirmation first.
     */
    public boolean handleBack(){ if(busy) return true; if(draft==null&&pending==null) return false; if(pending!=null) return false; if(!dirty||conflict){ returnToList(); return true; } ask(new AlertDialog.Builder(activity).setTitle("Buang perubahan gaji?").setNegativeButton("Lanjut mengisi",null).setPositiveButton("Buang perubahan",(d,w)->returnToList())); return true; }

    private void load(boolean background){
        // A foreground load replaces the screen with a loading label; a background load keeps the
        // current screen until data arrives.
        final int ticket=++sequence; loading=true; if(!background){ reset(); label(body,"Memuat riwayat gaji…",16,false); }
        String query=READ+"&page="+page+(month.isEmpty()?"":"&month="+month);
        api.request("GET",query,null,new ApiClient.Callback(){
            // A result missing `rows` or `salaryTotals` is treated as unreadable, which also
            // guarantees `history` can dereference the totals.
            public void success(JSONObject result){ if(!valid(ticket))return; loading=false; JSONArray rows=result.optJSONArray("rows"); JSONObject totals=result.optJSONObject("salaryTotals"); if(rows==null||totals==null){ if(!background)readError("Riwayat gaji belum dapat dibaca."); return; }
                // An editor opened while a background refresh was in flight must not be replaced
                // by the list.
                if(background&&draft!=null) return;
                // An empty page beyond the first, for example after voiding the last slip on page
                // 3, steps back to page 2 and reloads.
                if(page>1&&rows.length()==0){ page--; load(false); return; }
                // Identical background data is ignored, so the list is not rebuilt and scroll
                // position is kept when nothing changed.
                if(background&&response!=null&&snapshot(response).equals(snapshot(result))) return;
                response=result; if(pending!=null)pendingScreen(); else if(draft!=null)editor(); else history(); }
            // 401 and 403 always revoke access; other read errors are shown only for foreground
            // loads, so a failed background refresh leaves the screen as is.
            public void failure(int status,String message){ if(!valid(ticket))return; loading=false; if(status==401||status==403){ forbidden(message); return; } if(!background) readError(message); }
        });
    }
    /**
     * Builds a comparison key from the string forms of the fields that affect the list; equal keys
     * mean the history screen would render the same.
     */
    private static String snapshot(JSONObject result){ return ""+result.opt("rows")+result.opt("staff")+result.opt("salaryTotals")+result.opt("hasMore")+result.opt("total"); }
    private void readError(String message){ reset(); label(body,message,15,false); body.addView(NativeUi.button(activity,"Coba lagi",()->load(false),true)); body.addView(NativeUi.smallButton(activity,"Kembali",back)); }
    /**
     * Clears every piece of state and bumps `sequence` so no pending callback or draft survives
     * losing access.
     */
    private void forbidden(String message){ sequence++; busy=false; loading=false; draft=null; pending=null; response=null; if(dialog!=null)dialog.dismiss(); reset(); label(body,message,15,false); body.addView(NativeUi.button(activity,"Kembali",back,false)); }

    /**
     * Choosing a month, or clearing the filter, resets to page 1 and reloads in the foreground.
     */
    private void history(){ reset(); body.addView(NativeUi.smallButton(activity,"Kembali",back)); LinearLayout filter=card(); label(filter,"Periode penggajian",13,true); filter.addView(NativeUi.button(activity,month.isEmpty()?"Semua bulan":monthText(month),()->chooseMonth(month,value->{month=value;page=1;notice="";load(false);}),false)); if(!month.isEmpty()) filter.addView(NativeUi.smallButton(activity,"Tampilkan semua bulan",()->{month="";page=1;notice="";load(false);}));
        JSONObject totals=response.optJSONObject("salaryTotals"); LinearLayout total=card(); label(total,"Beban gaji untuk proyek",14,false); label(total,money(totals.optLong("cost")),24,true); label(total,"Gaji bersih  "+money(totals.optLong("net")),15,true); label(total,"Potongan  "+money(totals.optLong("deductions")),14,false);
        body.addView(NativeUi.button(activity,"Tambah gaji karyawan",()->open(null),true)); if(!notice.isEmpty())label(body,notice,14,false);
        // The heading count prefers the server `total` and falls back to the number of rows on
        // this page.
        JSONArray rows=response.optJSONArray("rows"); label(body,"Riwayat gaji ("+response.optInt("total",rows.length())+")",18,true); if(rows.length()==0)label(body,"Belum ada gaji untuk periode ini.",15,false);
        // Rows that are not objects are skipped; each button captures its own row, which `open`
        // then copies.
        for(int i=0;i<rows.length();i++){ JSONObject row=rows.optJSONObject(i); if(row==null)continue; LinearLayout item=card(); label(item,clean(row,"employee"),17,true); String paid=clean(row,"paidDate"); label(item,monthText(clean(row,"period"))+(paid.isEmpty()?"  •  Belum dibayar":"  •  Dibayar "+dateText(paid)),14,false); label(item,"Gaji bersih  "+money(row.optLong("net")),16,true); label(item,"Beban perusahaan  "+money(row.optLong("cost")),14,false); item.addView(NativeUi.smallButton(activity,"Lihat dan ubah slip",()->open(row))); }
        // Paging controls appear only when there is a previous page or the server reports
        // `hasMore`.
        if(page>1||response.optBoolean("hasMore")){ label(body,"Halaman "+page,13,false); if(page>1)body.addView(NativeUi.button(activity,"Halaman sebelumnya",()->{page--;load(false);},false)); if(response.optBoolean("hasMore"))body.addView(NativeUi.button(activity,"Halaman berikutnya",()->{page++;load(false);},false)); }
    }

    /**
     * An existing row is deep-copied through JSON text so edits never change `response`. A new
     * slip gets a random id, version 0, and the filter month or else the current month.
     */
    private void open(JSONObject existing){ sequence++; loading=false; draft=existing==null?new JSONObject():parse(existing.toString()); if(existing==null){ put(draft,"id",UUID.randomUUID().toString()); put(draft,"version",0); put(draft,"period",month.isEmpty()?thisMonth():month); } dirty=false; conflict=false; notice=""; editor(); }
    /**
     * A version above 0 means the slip already exists. In conflict state the form is replaced by
     * the notice and a reload button.
     */
    private void editor(){ reset(); boolean edit=draft.optInt("version")>0; label(body,edit?"Ubah gaji karyawan":"Tambah gaji karyawan",21,true); if(conflict){ label(body,notice,15,false); body.addView(NativeUi.button(activity,"Muat ulang riwayat",this::returnToList,true)); return; }
        LinearLayout staff=card(); EditText employee=field(staff,"Karyawan","Email staf atau ID karyawan","employee",false,200); JSONArray roster=response.optJSONArray("staff"); if(roster!=null&&roster.length()>0)staff.addView(NativeUi.smallButton(activity,"Pilih staf terdaftar",()->chooseStaff(roster,employee)));
        // The month picker writes straight into the draft and relabels the button without
        // rebuilding the editor.
        label(staff,"Periode gaji",13,true); Button periodButton=NativeUi.button(activity,monthText(clean(draft,"period")),null,false); periodButton.setOnClickListener(v->chooseMonth(clean(draft,"period"),value->{put(draft,"period",value);dirty=true;periodButton.setText(monthText(value));})); staff.addView(periodButton);
        LinearLayout amounts=card(); label(amounts,"Komponen gaji (Rp)",18,true); for(int i=0;i<AMOUNTS.length;i++)field(amounts,LABELS[i],"0",AMOUNTS[i],true,16);
        // Labels are created before `updatePreview` so the first totals render immediately.
        LinearLayout preview=card(); liveCost=label(preview,"",16,true); liveNet=label(preview,"",16,true); updatePreview();
        LinearLayout payment=card(); label(payment,"Pembayaran",18,true); Button paid=NativeUi.button(activity,paymentLabel(),null,false); paid.setOnClickListener(v->choosePaidDate(paid)); payment.addView(paid); payment.addView(NativeUi.smallButton(activity,"Tandai belum dibayar",()->{put(draft,"paidDate",JSONObject.NULL);dirty=true;paid.setText(paymentLabel());})); label(payment,"Tanggal bayar mencatat uang keluar sebesar gaji bersih.",13,false);
        // `feedback` shows `notice` after a rejected save and is cleared by any later keystroke.
        field(payment,"Nomor slip / bukti bayar","Opsional","reference",false,160); feedback=label(body,notice,14,false); feedback.setTextColor(NativeUi.DANGER); body.addView(NativeUi.button(activity,"Simpan gaji",this::submit,true)); if(edit)body.addView(NativeUi.smallButton(activity,"Batalkan pencatatan gaji",this::confirmVoid)); body.addView(NativeUi.smallButton(activity,"Kembali ke riwayat",this::handleBack)); }
    private interface Selection{void set(String value);}
    /**
     * Each keystroke is copied into `draft` under `key` and marks it dirty. Input is ignored after
     * close or while a save is queued, so a resend keeps its exact body. Numeric fields allow 16
     * characters, matching the digit limit in `components`.
     */
    private EditText field(LinearLayout parent,String labelText,String hint,String key,boolean numeric,int max){ label(parent,labelText,13,true); EditText input=NativeUi.field(activity,hint,numeric?InputType.TYPE_CLASS_NUMBER:InputType.TYPE_CLASS_TEXT,clean(draft,key)); input.setContentDescription(labelText); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); input.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){ if(closed||draft==null||pending!=null)return; put(draft,key,s.toString());dirty=true;if(numeric)updatePreview();if(feedback!=null)feedback.setText("");}public void afterTextChanged(Editable s){}}); parent.addView(input); return input; }
    /**
     * Roster entries without an email are skipped; `values` and `names` stay index-aligned so the
     * tapped item maps to its email.
     */
    private void chooseStaff(JSONArray roster,EditText field){ ArrayList<String> names=new ArrayList<>();ArrayList<String> values=new ArrayList<>(); for(int i=0;i<roster.length();i++){ JSONObject row=roster.optJSONObject(i); if(row==null)continue; String email=clean(row,"email"),name=clean(row,"display_name");if(email.isEmpty())continue;values.add(email);names.add(name.isEmpty()?email:name+"\n"+email);} ask(new AlertDialog.Builder(activity).setTitle("Pilih karyawan").setNegativeButton("Tutup",null).setItems(names.toArray(new String[0]),(d,w)->field.setText(values.get(w)))); }
    /**
     * Validation errors from `components` are shown in place of the cost line.
     */
    private void updatePreview(){ if(liveCost==null||liveNet==null||draft==null)return; try{long[] v=components(); liveCost.setText("Beban perusahaan  "+money(v[5]));liveNet.setText("Gaji bersih  "+money(v[6]));}catch(IllegalArgumentException e){liveCost.setText(e.getMessage());liveNet.setText("");}}
    /**
     * Returns the five amounts at 0 to 4, the employer cost at 5 and net pay at 6; empty fields
     * count as 0. For example base 5,000,000, allowance 1,000,000, bonus 0, employer 400,000 and
     * deductions 300,000 give gross 6,000,000, cost 6,400,000 and net 5,700,000. With each amount
     * at most MAX_RUPIAH, four summed still fit in a long.
     */
    private long[] components(){ long[] v=new long[7]; for(int i=0;i<AMOUNTS.length;i++){ String raw=clean(draft,AMOUNTS[i]); if(raw.isEmpty())continue; if(!raw.matches("[0-9]{1,16}"))throw new IllegalArgumentException("Periksa "+LABELS[i].toLowerCase(ID)+"."); v[i]=Long.parseLong(raw); if(v[i]>MAX_RUPIAH)throw new IllegalArgumentException("Nominal melebihi batas rupiah.");} long gross=v[0]+v[1]+v[2]; v[5]=v[3]+gross; v[6]=gross-v[4]; if(v[5]>MAX_RUPIAH)throw new IllegalArgumentException("Total beban gaji melebihi batas rupiah."); if(v[6]<0)throw new IllegalArgumentException("Potongan melebihi penghasilan bruto."); return v; }
    /**
     * Checks amounts, employee, period and a positive total in that order. The first failure,
     * including a `put` failure, is shown in `feedback`, and only a valid record is queued.
     */
    private void submit(){ if(busy||pending!=null||conflict)return; try{long[] v=components(); if(clean(draft,"employee").isEmpty())throw new IllegalArgumentException("Isi email atau ID karyawan."); if(!validMonth(clean(draft,"period")))throw new IllegalArgumentException("Pilih periode gaji."); if(v[5]<=0)throw new IllegalArgumentException("Isi komponen gaji hingga total beban lebih dari nol."); JSONObject record=identity();put(record,"employee",clean(draft,"employee"));put(record,"period",clean(draft,"period"));put(record,"reference",clean(draft,"reference"));String paid=clean(draft,"paidDate");put(record,"paidDate",paid.isEmpty()?JSONObject.NULL:paid);for(int i=0;i<AMOUNTS.length;i++)put(record,AMOUNTS[i],v[i]);command("payroll",record);}catch(IllegalArgumentException e){feedback.setText(e.getMessage());}}
    /**
     * The id and current version let the server match the slip and detect concurrent changes.
     */
    private JSONObject identity(){JSONObject r=new JSONObject();put(r,"id",clean(draft,"id"));put(r,"version",draft.optInt("version"));return r;}
    private void confirmVoid(){ if(busy||pending!=null||conflict)return; ask(new AlertDialog.Builder(activity).setTitle("Batalkan pencatatan gaji?").setMessage("Gaji "+clean(draft,"employee")+" periode "+monthText(clean(draft,"period"))+" beserta pembayaran terkait akan dikeluarkan dari pembukuan.").setNegativeButton("Pertahankan",null).setPositiveButton("Ya, batalkan",(d,w)->command("voidPayroll",identity()))); }
    /**
     * Stores the command before sending so it can be saved and resent unchanged.
     */
    private void command(String action,JSONObject record){pending=new JSONObject();put(pending,"action",action);put(pending,"record",record);sendPending();}
    /**
     * Success needs `ok`, the same id and version exactly one higher, so a new slip at version 0
     * must come back as 1. A non-empty filter then jumps to the saved period. Client errors other
     * than 408 and 429 drop the command and reopen the editor, with 409 marking conflict; other
     * failures keep `pending` for a retry with the same body.
     */
    private void sendPending(){ if(busy||pending==null||closed)return; final int ticket=++sequence;busy=true;loading=false;pendingScreen();api.request("POST",WRITE,pending,new ApiClient.Callback(){public void success(JSONObject result){ if(!valid(ticket))return;busy=false;JSONObject record=pending.optJSONObject("record");if(!result.optBoolean("ok")||record==null||!clean(record,"id").equals(clean(result,"id"))||result.optInt("version",-1)!=record.optInt("version")+1){notice="Server belum mengonfirmasi versi slip gaji.";pendingScreen();return;} boolean voided="voidPayroll".equals(clean(pending,"action")); if(!voided&&!month.isEmpty())month=clean(record,"period");notice=voided?"Pencatatan gaji dibatalkan.":"Gaji karyawan tersimpan.";draft=null;pending=null;dirty=false;conflict=false;page=1;load(false);} public void failure(int status,String message){ if(!valid(ticket))return;busy=false;notice=message; if(status==401||status==403){forbidden(message);return;} if(status>=400&&status<500&&status!=408&&status!=429){pending=null;conflict=status==409;editor();return;} pendingScreen();}});}
    /**
     * While busy only a progress title is shown; afterwards the retry button resends the identical
     * pending command.
     */
    private void pendingScreen(){reset();label(body,busy?"Menyimpan gaji…":"Penyimpanan belum dikonfirmasi",19,true);if(!busy){label(body,notice.isEmpty()?"Periksa kembali status slip dengan permintaan yang sama.":notice,15,false);body.addView(NativeUi.button(activity,"Konfirmasi kembali",this::sendPending,true));}}
    /**
     * Refuses while a save is in flight or unconfirmed so the queued command is never lost.
     */
    private void returnToList(){if(busy||pending!=null)return;draft=null;dirty=false;conflict=false;notice="";load(false);}

    /**
     * Starts from the current value, or this month if invalid. Clearing focus commits any typed
     * picker value before it is read and formatted as "YYYY-MM".
     */
    private void chooseMonth(String current,Selection selection){ int[] parts=parts(validMonth(current)?current:thisMonth());LinearLayout picker=new LinearLayout(activity);picker.setGravity(Gravity.CENTER);NumberPicker monthPicker=new NumberPicker(activity),yearPicker=new NumberPicker(activity);monthPicker.setMinValue(1);monthPicker.setMaxValue(12);monthPicker.setDisplayedValues(MONTHS);monthPicker.setValue(parts[1]);yearPicker.setMinValue(1);yearPicker.setMaxValue(9999);yearPicker.setValue(parts[0]);yearPicker.setWrapSelectorWheel(false);monthPicker.setContentDescription("Bulan");yearPicker.setContentDescription("Tahun");picker.addView(monthPicker);picker.addView(yearPicker);ask(new AlertDialog.Builder(activity).setTitle("Pilih bulan gaji").setView(picker).setNegativeButton("Batal",null).setPositiveButton("Gunakan",(d,w)->{monthPicker.clearFocus();yearPicker.clearFocus();selection.set(String.format(Locale.ROOT,"%04d-%02d",yearPicker.getValue(),monthPicker.getValue()));})); }
    /**
     * Calendar months are zero-based, so the stored value subtracts 1 when seeding the dialog and
     * adds 1 when saving.
     */
    private void choosePaidDate(Button button){Calendar calendar=Calendar.getInstance(WIB);String raw=clean(draft,"paidDate");if(raw.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")){int[] parts=parts(raw);calendar.set(parts[0],parts[1]-1,parts[2]);}track(new DatePickerDialog(activity,(picker,year,monthIndex,day)->{put(draft,"paidDate",String.format(Locale.ROOT,"%04d-%02d-%02d",year,monthIndex+1,day));dirty=true;button.setText(paymentLabel());},calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE)));}
    private void ask(AlertDialog.Builder builder){track(builder.create());}
    /**
     * Only the newest dialog is tracked, and a dismissed older dialog clears the field only if it
     * is still current.
     */
    private void track(AlertDialog next){dialog=next;next.setOnDismissListener(d->{if(dialog==next)dialog=null;});next.show();}
    private String paymentLabel(){String raw=clean(draft,"paidDate");return raw.isEmpty()?"Pilih tanggal bayar":dateText(raw);}
    private String money(long value){return "Rp"+format.format(value);}
    /**
     * Accepts "YYYY-MM" with month 01 to 12 and rejects year 0000.
     */
    private static boolean validMonth(String value){return value.matches("(?!0000)[0-9]{4}-(0[1-9]|1[0-2])");}
    private static String thisMonth(){Calendar c=Calendar.getInstance(WIB);return String.format(Locale.ROOT,"%04d-%02d",c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1);}
    /**
     * Splits on '-' and uses day 1 when only year and month are given.
     */
    private static int[] parts(String value){String[] p=value.split("-");return new int[]{Integer.parseInt(p[0]),Integer.parseInt(p[1]),p.length>2?Integer.parseInt(p[2]):1};}
    private static String monthText(String value){if(!validMonth(value))return value;int[] p=parts(value);return MONTHS[p[1]-1]+" "+p[0];}
    /**
     * Formats a 10-character "YYYY-MM-DD" as the day plus month text; any other value is returned
     * unchanged.
     */
    private static String dateText(String value){return value.length()==10&&validMonth(value.substring(0,7))?value.substring(8)+" "+monthText(value.substring(0,7)):value;}
    private static JSONObject parse(String value){if(value==null)return null;try{return new JSONObject(value);}catch(JSONException ignored){return null;}}
    /**
     * Missing keys and JSON null both become an empty, trimmed string.
     */
    private static String clean(JSONObject row,String key){return row==null||row.isNull(key)?"":row.optString(key,"").trim();}
    /**
     * Turns a JSON failure into IllegalArgumentException so `submit` reports it through its normal
     * error path.
     */
    private static void put(JSONObject row,String key,Object value){try{row.put(key,value);}catch(JSONException ignored){throw new IllegalArgumentException("Nilai gaji tidak dapat dibaca.");}}
    /**
     * A callback may act only while the workspace is open, its ticket is the latest, the activity
     * is alive and the current body is still in the container.
     */
    private boolean valid(int ticket){return !closed&&ticket==sequence&&!activity.isFinishing()&&!activity.isDestroyed()&&body!=null&&body.getParent()==container;}
    /**
     * Clearing the live views keeps `updatePreview` and the text watchers from writing into
     * detached views.
     */
    private void reset(){container.removeAllViews();body=NativeUi.column(activity);container.addView(body);liveCost=liveNet=feedback=null;}
    private LinearLayout card(){LinearLayout layout=NativeUi.card(activity,Color.WHITE);body.addView(layout);return layout;}
    private TextView label(LinearLayout parent,String value,int size,boolean bold){TextView text=NativeUi.text(activity,value,size,bold?NativeUi.INK:NativeUi.MUTED,bold);parent.addView(text);return text;}
}
