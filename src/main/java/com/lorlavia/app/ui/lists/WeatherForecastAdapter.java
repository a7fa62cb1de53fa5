package com.lorlavia.app.ui.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlavia.app.R;
import com.lorlavia.app.data.weather.WeatherResponse;
import com.lorlavia.app.utils.AirQualityUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Horizontal forecast row of the weather widget: one item per forecast entry with its time, icon
 * and temperature. The first entry is the current weather.
 */
public class WeatherForecastAdapter extends RecyclerView.Adapter<WeatherForecastAdapter.ViewHolder> {

    private final ArrayList<WeatherResponse> items;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    public WeatherForecastAdapter(ArrayList<WeatherResponse> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_weather_forecast, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WeatherResponse item = items.get(position);
        // Times arrive in seconds.
        holder.time.setText(timeFormat.format(new Date(item.dt * 1000L)));
        if (item.main != null) {
            holder.temperature.setText(String.valueOf((int) item.main.getTemp()));
        } else {
            holder.temperature.setText("");
        }
        if (item.weather != null && item.weather.length > 0) {
            holder.icon.setImageResource(AirQualityUtils.getWeatherIconRes(item.weather[0].icon));
        } else {
            holder.icon.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView time;
        final ImageView icon;
        final TextView temperature;

        ViewHolder(View view) {
            super(view);
            time = view.findViewById(R.id.forecast_time);
            icon = view.findViewById(R.id.forecast_icon);
            temperature = view.findViewById(R.id.forecast_temp);
        }
    }
}
