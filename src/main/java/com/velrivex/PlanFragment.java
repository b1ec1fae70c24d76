/*
 * Shows the purchasable plans supplied by datamgr in a list, lets the user mark one, and passes
 * the marked plan's payment link on to the payment screen. The static lastPosition is the only
 * shared state. PlansAdapter reads it to draw the marked row, the item click listener moves it,
 * and the pay button uses it to pick the plan. Because it is static, every instance shares it and
 * it outlives the fragment's views, so a reopened screen starts on the last choice.
 */
package com.velrivex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class PlanFragment extends Fragment {
    /**
     * Maps plan names to their list icons, read through getPlanMark.
     */
    public static final HashMap<String, Integer> planMap = new HashMap<>();
    static{
        planMap.put("MONTHLY",R.mipmap.monthly);
        planMap.put("QUARTERLY",R.mipmap.quarterly);
        planMap.put("SEMIYEARLY",R.mipmap.semiyearly);
        planMap.put("YEARLY",R.mipmap.yearly);
        planMap.put("2YEARLY",R.mipmap.twoyearly);
    }
    public static int lastPosition=0;
    /**
     * Looks the name up in planMap and falls back to the monthly icon for any name not present,
     * including null, since HashMap.get accepts a null key.
     */
    public static Integer getPlanMark(String planName){
        if(planMap.get(planName)!= null)return planMap.get(planName);
        else return R.mipmap.monthly;
    }
    public static class PlansAdapter extends ArrayAdapter<PlanObject> {
        private final Context context;
        private final ArrayList<PlanObject> items;

        public PlansAdapter(Context context, ArrayList<PlanObject> list) {
            super(context, 0, list);
            this.context = context;
            this.items = list;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_plan, parent, false);
            }

            ImageView icon = convertView.findViewById(R.id.icon);
            TextView name = convertView.findViewById(R.id.name);
            TextView subtitle = convertView.findViewById(R.id.subtitle);
            TextView daydesc = convertView.findViewById(R.id.daydesc);
            TextView price = convertView.findViewById(R.id.priceText);
            icon.setImageResource(PlanFragment.getPlanMark(items.get(position).name));
            name.setText(items.get(position).name);
            // The integer price is divided by 100 for display, so a price of 999 over a period of
            // 30 days shows $9.99 and $0.33/day. The division is in float, so a period of 0 prints
            // Infinity instead of throwing.
            subtitle.setText(String.format("%d devices,$%.02f/day",items.get(position).devnum,items.get(position).price/100F/items.get(position).period));
            daydesc.setText(String.format("%d days",items.get(position).period));
            price.setText(String.format("$%.02f",items.get(position).price/100F));
            ImageView shopcart = convertView.findViewById(R.id.shopcart);
            // Only the row at lastPosition gets the cart icon and highlighted border here; the
            // click listener below moves the marking afterwards.
            if(position == lastPosition){
                shopcart.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.drawable.search_border);
            }
            return convertView;
        }
    }
    /**
     * Plain holder whose package-private fields are read directly by the adapter and the pay
     * handler.
     */
    public static class PlanObject{
        String planid;
        String name;
        int devnum;
        int price;
        int discount;
        String paylink;
        int period;
        String channel;
    }
    public static PlanFragment newInstance(){
        return new PlanFragment();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_plan, container, false);
        root.findViewById(R.id.backBtn).setOnClickListener(v -> {
            ((MainActivity) requireActivity()).switchFragment(MainActivity.FRAGMENT_FORBACK, null);
        });
        ListView plansListView = root.findViewById(R.id.planList);
        PlansAdapter adapter=new PlansAdapter(getActivity(), datamgr.getInstance().getPlanEntities());
        plansListView.setAdapter(adapter);
        plansListView.setOnItemClickListener((parent, view, position, id) -> {
            // Clears the cart icon and border on the previously marked row before lastPosition
            // moves, so only one row shows as chosen.
            parent.getChildAt(lastPosition).findViewById(R.id.shopcart).setVisibility(View.INVISIBLE);
            parent.getChildAt(lastPosition).setBackgroundResource(R.drawable.normal_border);
            lastPosition=position;
            ImageView shopcart = view.findViewById(R.id.shopcart);
            shopcart.setVisibility(View.VISIBLE);
            view.setBackgroundResource(R.drawable.search_border);
        });
        Button paybtn = root.findViewById(R.id.paymentBtn);
        paybtn.setOnClickListener(v->{
            Bundle bundle = new Bundle();
            // Builds the checkout address from the chosen plan's paylink with locale en, the
            // user's email and a fresh random UUID as client_reference_id, so each press yields a
            // new reference. The payment fragment reads it under the key url.
            bundle.putString("url",String.format("%s?locale=%s&locked_prefilled_email=%s&client_reference_id=%s",datamgr.getInstance().getPlanEntities().get(lastPosition).paylink,"en",datamgr.getInstance().user_email,UUID.randomUUID().toString()));
            ((MainActivity) requireActivity()).switchFragment(MainActivity.FRAGMENT_PAYMENT,bundle);
        });
        return root;
    }
}
