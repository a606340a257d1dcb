/*
 * Lists tickets as order cards that show title, total, date, hour, note and client. The header is
 * colored by state: a scheduled ticket takes colorSecundary and shows its schedule date. An
 * unscheduled web ticket takes blueWeb and a web icon, and any other ticket takes orders_type_1;
 * an address delivery adds a delivery icon and the address. Icons and schedule text are reset on
 * every bind because RecyclerView reuses holders. Tapping a card with a non-empty id opens
 * Tickets_ticket for a result, passing ticket_id. The list mutators change the caller's list in
 * place and notify RecyclerView the same way the other list adapters here do.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.models.Ticket;
import app.util.AppUtils;
import mx.garnevan.pos.Activities.Tickets.Tickets_ticket;
import mx.garnevan.pos.R;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {
        private boolean isLoadingAdded = false;

        private List<Ticket> clientList;

        /**
         * The list is held by reference; a null list makes the count 0.
         */
        public TicketAdapter(List<Ticket> clientList) {
            this.clientList = clientList;
        }

        @Override
        public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ftickets_adapter, parent, false);
            return new TicketViewHolder(itemView);
        }

        public void add(Ticket item) {
            clientList.add(item);
            notifyItemInserted(clientList.size() - 1);
        }

        public void addAll(List<Ticket> moveResults) {
            for (Ticket result : moveResults) {
                add(result);
            }
        }

        /**
         * The footer is a blank Ticket appended last; removeLoadingFooter removes whatever sits in
         * the last slot.
         */
        public void addLoadingFooter() {
            isLoadingAdded = true;
            add(new Ticket());
        }

        /**
         * Removes element 0 repeatedly, each time with its own removal notice, until the list is
         * empty.
         */
        public void clear() {
            isLoadingAdded = false;
            while (getItemCount() > 0) {
                remove(getItem(0));
            }
        }

        public Ticket getItem(int position) {
            return clientList.get(position);
        }

        @Override
        public int getItemCount() {
            return clientList == null ? 0 : clientList.size();
        }

        public boolean isEmpty() {
            return getItemCount() == 0;
        }

        /**
         * Finds the first equal ticket with indexOf; a ticket not in the list is ignored.
         */
        public void remove(Ticket r) {
            int position = clientList.indexOf(r);
            if (position > -1) {
                clientList.remove(position);
                notifyItemRemoved(position);
            }
        }

        /**
         * Targets the last index, so the list must hold at least one ticket.
         */
        public void removeLoadingFooter() {
            isLoadingAdded = false;
            int position = clientList.size() - 1;
            Ticket item = getItem(position);
            if (item != null) {
                clientList.remove(position);
                notifyItemRemoved(position);
            }
        }

        @Override
        @SuppressLint("ResourceType")
        public void onBindViewHolder(final TicketViewHolder holder, final int position) {
            final Ticket ticket = clientList.get(position);

            holder.title.setText(ticket.getTitle());
            // The title row is hidden when the title is null or empty and shown otherwise, so a
            // recycled row never keeps the wrong visibility.
            if (ticket.getTitle() != null && !ticket.getTitle().equals("")) {
                holder.title.setVisibility(View.VISIBLE);
            } else {
                holder.title.setVisibility(View.GONE);
            }
            // The total is converted with String.valueOf and then passed to
            // AppUtils.getMoneyFormat.
            holder.order_total.setText(AppUtils.getMoneyFormat((String.valueOf(ticket.getTotal())), holder._view.getContext()));
            holder.order_date.setText(ticket.getDate());
            holder.order_hour.setText(ticket.getHour());
            holder.order_note.setText(ticket.getNote());
            holder.order_client.setText(ticket.getClient());
            // getClient must not return null, since equals is called on it; an empty client hides
            // the whole client row.
            if (ticket.getClient().equals("")) {
                holder.ll_order_client.setVisibility(View.GONE);
            } else {
                holder.ll_order_client.setVisibility(View.VISIBLE);
            }

            // These start hidden on every bind, and only the branches below show them, so a reused
            // row cannot keep another ticket's web or delivery icon.
            holder.ic_web.setVisibility(View.GONE);
            holder.ic_delivery.setVisibility(View.GONE);
            holder.ll_ic_delivery_address.setVisibility(View.GONE);

            if (ticket.getSchedule()) {
                // The color resource is read as a string and parsed with Color.parseColor, which
                // is why the method suppresses the ResourceType lint check.
                holder.nav_title_ll.setBackgroundColor(Color.parseColor(holder._view.getContext().getResources().getString(R.color.colorSecundary)));
                holder.nav_title_img.setVisibility(View.VISIBLE);
                holder.nav_title_schd_date.setText(ticket.getScheduleDate());
                // The schedule hour is added on a second line only when it is non-empty, giving
                // the date, a newline, then the hour.
                if (!ticket.getScheduleHour().equals("")) {
                    holder.nav_title_schd_date.setText(ticket.getScheduleDate() + "\n" + ticket.getScheduleHour());
                }

            } else {

                //Backgroud color
                if (ticket.getSource() != null && ticket.getSource().equals("web")) {
                    // Only unscheduled tickets whose source is exactly "web" get the blue header
                    // and web icon; a null source falls to the default color.
                    holder.nav_title_ll.setBackgroundColor(Color.parseColor(holder._view.getContext().getResources().getString(R.color.blueWeb)));
                    holder.ic_web.setVisibility(View.VISIBLE);
                } else {
                    holder.nav_title_ll.setBackgroundColor(Color.parseColor(holder._view.getContext().getResources().getString(R.color.orders_type_1)));
                }

                //Icon Delivery
                if (ticket.getDelivery_type() != null && ticket.getDelivery_type().equals("address")) {
                    // Only the delivery type "address" shows the icon and the address row.
                    holder.ic_delivery.setVisibility(View.VISIBLE);
                    holder.ic_delivery_address.setText(ticket.getDelivery_type_address());
                    holder.ll_ic_delivery_address.setVisibility(View.VISIBLE);
                }

                // Clears the schedule icon and date left over from a recycled scheduled row.
                holder.nav_title_img.setVisibility(View.GONE);
                holder.nav_title_schd_date.setText("");


            }

            holder._view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A ticket with an empty id ignores the tap, and getId must not be null.
                    if (!ticket.getId().equals("")) {
                        // The row context is cast to Activity for startActivityForResult, so the
                        // list must be inflated from an Activity context; request_tickets tags the
                        // result.
                        Intent intent = new Intent(holder._view.getContext(), Tickets_ticket.class);
                        intent.putExtra("ticket_id", ticket.getId());
                        ((Activity) holder._view.getContext()).startActivityForResult(intent, AppUtils.request_tickets);

                    }
                }
            });

        }

        /**
         * Caches each child view once per inflated row so binding only sets values and visibility.
         */
        public class TicketViewHolder extends RecyclerView.ViewHolder {
            public View _view;

            public TextView title;
            public TextView order_date;
            public TextView order_hour;
            public TextView order_client;
            public TextView order_total;
            public TextView order_note;
            public RelativeLayout nav_title_ll;
            public LinearLayout nav_title_img;
            public TextView nav_title_schd_date;
            public LinearLayout ll_order_client;
            public ImageView ic_web;
            public ImageView ic_delivery;
            public TextView ic_delivery_address;
            public LinearLayout ll_ic_delivery_address;

            public TicketViewHolder(View itemView) {
                super(itemView);
                _view = itemView;
                title = itemView.findViewById(R.id.nav_title);
                nav_title_ll = itemView.findViewById(R.id.nav_title_ll);
                nav_title_img = itemView.findViewById(R.id.nav_title_img);
                nav_title_schd_date = itemView.findViewById(R.id.nav_title_schd_date);

                order_date = itemView.findViewById(R.id.order_date);
                order_hour = itemView.findViewById(R.id.order_hour);
                order_client = itemView.findViewById(R.id.order_client);
                order_total = itemView.findViewById(R.id.order_total);
                order_note = itemView.findViewById(R.id.order_note);
                ll_order_client = itemView.findViewById(R.id.ll_order_client);
                ic_web = itemView.findViewById(R.id.ic_web);
                ic_delivery = itemView.findViewById(R.id.ic_delivery);
                ic_delivery_address = itemView.findViewById(R.id.ic_delivery_address);
                ll_ic_delivery_address = itemView.findViewById(R.id.ll_ic_delivery_address);

            }
        }


    }
