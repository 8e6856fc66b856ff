/*
 * Shows CAF records as a scrolling list, one item_caf row per CafItem, and passes the tapped item
 * to the Click callback given at construction. set replaces the whole list, copying the entries
 * into the adapter's own list and redrawing every row.
 */
package com.zaltenex.bpassociate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CafAdapter extends RecyclerView.Adapter<CafAdapter.Holder> {
    public interface Click { void open(CafItem item); }
    private final List<CafItem> items=new ArrayList<>(); private final Click click;
    public CafAdapter(Click c){click=c;}
    @Override public Holder onCreateViewHolder(ViewGroup p,int t){ return new Holder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_caf,p,false)); }
    /**
     * An empty district shows a dash and an empty mobile shows "No mobile", so the meta line
     * always has both parts.
     */
    @Override public void onBindViewHolder(Holder h,int i){ CafItem x=items.get(i); h.no.setText(x.no); h.status.setText(x.status); h.meta.setText((x.district.isEmpty()?"—":x.district)+"  •  "+(x.mobile.isEmpty()?"No mobile":x.mobile)); h.date.setText(x.created); h.itemView.setOnClickListener(v->click.open(x)); }
    @Override public int getItemCount(){return items.size();}
    public void set(List<CafItem> list){items.clear(); items.addAll(list); notifyDataSetChanged();}
    static class Holder extends RecyclerView.ViewHolder{ TextView no,status,meta,date; Holder(View v){super(v); no=v.findViewById(R.id.tvCafNo); status=v.findViewById(R.id.tvStatus); meta=v.findViewById(R.id.tvMeta); date=v.findViewById(R.id.tvDate);} }
}
