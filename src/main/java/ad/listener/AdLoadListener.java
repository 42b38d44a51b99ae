/*
 * Callbacks an AppAdLoader makes, exactly one per run, on the loader's own thread.
 */
package ad.listener;

import com.tmsdk.module.ad.StyleAdEntity;

import java.util.List;

/** What an ad loader answers. */
public interface AdLoadListener {
    void onLoadSuccess(List<StyleAdEntity> adList, String requestId);

    void onLoadEmpty(String errStr);

    void onLoadFail(String errType, String errMsg);
}
