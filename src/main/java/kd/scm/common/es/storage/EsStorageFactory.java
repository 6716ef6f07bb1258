package kd.scm.common.es.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * One storage, and so one client, per region. The server address is the system property es.url.
 */
public class EsStorageFactory {

    private static final Map<String, EsStorage> storageMap = new ConcurrentHashMap<>();

    public static EsStorage getStorage(String region) {
        // computeIfAbsent builds at most one client per region even under concurrent calls. es.url
        // is read only then, and every region uses the same address.
        return storageMap.computeIfAbsent(region, key -> new BaseEsStorage(new RestHighLevelClient(
                RestClient.builder(HttpHost.create(System.getProperty("es.url", "http://127.0.0.1:9200"))))));
    }
}
