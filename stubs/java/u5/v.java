// Host app stand-in: the host's VOD player launcher. It opens the integrated player on the title's
// stream, with the position saved for that stream as the "position" extra.
package u5;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.bitspark.android.Spark;
import org.bitspark.android.beans.ChannelBean;

public class v implements View.OnClickListener {
    final w adapter;
    final ChannelBean bean;

    public v(w adapter, w.b callback, String from, ChannelBean bean) {
        this.adapter = adapter;
        this.bean = bean;
    }

    @Override public void onClick(View view) {
        Context context = adapter.context;
        String url = Spark.stream(bean);
        long saved = context.getSharedPreferences("ott_facil_resume", Context.MODE_PRIVATE).getLong(url, 0);
        Intent player = Spark.player(context, bean).putExtra("position", (int) saved);
        context.startActivity(player);
    }
}
