/*
 * Backs a buffered table with a remote Thrift service. BufferingTable keeps writes in memory and
 * calls the overridden persist, undo, getPersisted and scanPersisted methods. Each of these
 * converts byte arrays to ByteBuffers and forwards the call to the shared CdapMonarch client under
 * tableName. Only the constructor taking a DatasetContext reads the server list, sets tableName
 * and opens the socket; the three name-based constructors leave client, transport and tableName
 * null. Reads turn the reply back into maps sorted by Bytes.BYTES_COMPARATOR, and close shuts the
 * buffering layer before the socket.
 */
package co.renvarel.cdap.ampool;

import co.renvarel.cdap.api.common.Bytes;
import co.renvarel.cdap.api.data.schema.Schema;
import co.renvarel.cdap.api.dataset.DatasetContext;
import co.renvarel.cdap.api.dataset.DatasetSpecification;
import co.renvarel.cdap.api.dataset.table.ConflictDetection;
import co.renvarel.cdap.api.dataset.table.Scan;
import co.renvarel.cdap.api.dataset.table.Scanner;
import co.renvarel.cdap.common.conf.CConfiguration;
import co.renvarel.cdap.data2.dataset2.lib.table.BufferingTable;
import co.renvarel.cdap.data2.dataset2.lib.table.Update;
import co.renvarel.cdap.data2.dataset2.lib.table.inmemory.PrefixedNamespaces;

import com.google.common.collect.Maps;

import io.ampool.monarch.cdap.thrift.CdapMonarch;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import javax.annotation.Nullable;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class AmpoolTable extends BufferingTable {
    /**
     * Namespaced name sent with every server call; the DatasetContext constructor computes it
     * exactly as it computes the name given to the superclass.
     */
    private String tableName;

    /**
     * Socket and client are created together in the DatasetContext constructor, and scanners built
     * by scanPersisted receive this same client instance.
     */
    private TTransport transport;
    private CdapMonarch.Client client;

    public AmpoolTable(DatasetContext datasetContext, DatasetSpecification spec, CConfiguration cConf)
            throws IOException {
        // The conflict level defaults to ROW when conflict.level is unset, and the schema is
        // parsed only when the schema property is present, otherwise it is null.
        super(PrefixedNamespaces.namespace(cConf, datasetContext.getNamespaceId(), spec.getName()),
                ConflictDetection.valueOf(spec.getProperty("conflict.level",
                        ConflictDetection.ROW.name())),
                AmpoolTableAdmin.supportsReadlessIncrements(spec),
                spec.getProperty("schema") == null
                        ? null : Schema.parseJson(spec.getProperty("schema")),
                spec.getProperty("schema.row.field"));
        this.tableName = PrefixedNamespaces.namespace(cConf, datasetContext.getNamespaceId(), spec.getName());

        // Expects a comma-separated list of host:port pairs, for example h1:9090,h2:9091; a
        // missing key fails at once.
        String serverAddressAndPort = cConf.get("ampool.server.address.port");
        if (serverAddressAndPort == null) {
            throw new RuntimeException("Invalid Server Port Configuration");
        }
        String[] serverPortPair = serverAddressAndPort.split(",");
        // Every pair is checked before any connection is made. An entry such as h1 with no colon
        // splits to one element and fails the length test, but a non-numeric port still passes
        // this loop.
        for (String eachServerPortPair : serverPortPair) {
            if (eachServerPortPair == null) {
                throw new RuntimeException("Invalid Server Port Configuration");
            }
            String[] serverAndPort = eachServerPortPair.split(":");
            if (serverAndPort[0] == null) {
                throw new RuntimeException("Invalid Server Port Configuration");
            }
            if (serverAndPort.length < 2 || serverAndPort[1] == null) {
                throw new RuntimeException("Invalid Server Port Configuration");
            }
        }
        try {
            // Connect to the first configured server
            String[] firstServerAndPort = serverPortPair[0].split(":");
            // For h1:9090,h2:9091 the socket targets h1 on port 9090; a non-numeric port makes
            // parseInt throw NumberFormatException, which neither catch handles.
            transport = new TSocket(firstServerAndPort[0], Integer.parseInt(firstServerAndPort[1]));
            TProtocol protocol = new TBinaryProtocol(transport);
            client = new CdapMonarch.Client(protocol);
            // The client is assigned before the socket opens, so a failed open leaves both fields
            // set while the exception propagates.
            transport.open();

        } catch (TTransportException e) {
            // A connection failure becomes an IOException naming the first pair, and construction
            // fails.
            throw new IOException("Unable to connect to " + serverPortPair[0], e);
        } catch (TException e) {
            // Any other Thrift exception is printed and the constructor completes normally.
            e.printStackTrace();
        }
    }

    @Override
    public void close() throws IOException {
        // The superclass is closed first, then the socket; transport is null when a name-only
        // constructor built this table.
        super.close();
        if (transport != null) {
            transport.close();
        }
    }

    /**
     * Name-only constructors pass straight to BufferingTable and open no connection.
     */
    public AmpoolTable(String name) {
        super(name);
    }

    public AmpoolTable(String name, ConflictDetection level) {
        super(name, level);
    }

    public AmpoolTable(String name, ConflictDetection level, boolean enableReadlessIncrements,
                       @Nullable Schema schema, @Nullable String rowFieldName) {
        super(name, level, enableReadlessIncrements, schema, rowFieldName);
    }

    @Override
    public String getTableName() {
        // Returns the superclass name rather than the tableName field.
        return super.getTableName();
    }

    @Override
    protected void persist(NavigableMap<byte[], NavigableMap<byte[], Update>> buff) throws Exception {
        // Each buffered row becomes a map from column to the bytes of its Update. ByteBuffer.wrap
        // shares the arrays rather than copying them, and the HashMaps keep no row or column
        // order.
        Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> input = new HashMap<>();
        for (Map.Entry<byte[], NavigableMap<byte[], Update>> eachRow : buff.entrySet()) {
            Map<ByteBuffer, ByteBuffer> v = new HashMap<>();
            for (Map.Entry<byte[], Update> column : eachRow.getValue().entrySet()) {
                v.put(
                        ByteBuffer.wrap(column.getKey()),
                        ByteBuffer.wrap(column.getValue().getBytes()));
            }
            input.put(ByteBuffer.wrap(eachRow.getKey()), v);
        }
        // The whole buffer goes to the server in one call; an empty buffer sends an empty map.
        client.persist(this.tableName, input);
    }

    @Override
    protected void undo(NavigableMap<byte[], NavigableMap<byte[], Update>> persisted) throws Exception {
        // Same conversion as persist, applied to the already persisted changes and passed to
        // client.undo instead.
        Map<ByteBuffer, Map<ByteBuffer, ByteBuffer>> input = new HashMap<>();
        for (Map.Entry<byte[], NavigableMap<byte[], Update>> eachRow : persisted.entrySet()) {
            Map<ByteBuffer, ByteBuffer> v = new HashMap<>();
            for (Map.Entry<byte[], Update> column : eachRow.getValue().entrySet()) {
                v.put(
                        ByteBuffer.wrap(column.getKey()),
                        ByteBuffer.wrap(column.getValue().getBytes()));
            }
            input.put(ByteBuffer.wrap(eachRow.getKey()), v);
        }
        client.undo(this.tableName, input);
    }

    @Override
    protected NavigableMap<byte[], byte[]> getPersisted(byte[] row, @Nullable byte[][] columns) throws Exception {
        // Null columns are sent as null, meaning the whole row.
        List<ByteBuffer> input = null;
        if (columns != null) {
            input = new ArrayList<>();
            for (byte[] col : columns) {
                input.add(ByteBuffer.wrap(col));
            }
        }
        Map<ByteBuffer, ByteBuffer> r = client.getPersisted(this.tableName, ByteBuffer.wrap(row), input);
        // byte[] keys compare by identity, so a tree map ordered by Bytes.BYTES_COMPARATOR is
        // needed for lookups by content.
        NavigableMap<byte[], byte[]> result = Maps.newTreeMap(Bytes.BYTES_COMPARATOR);
        for (Map.Entry<ByteBuffer, ByteBuffer> column : r.entrySet()) {
            // array() hands back each buffer's backing array without copying.
            result.put(column.getKey().array(), column.getValue().array());
        }
        return result;
    }

    /**
     * The column range and limit go to the server unchanged, a missing bound as null. The reply is
     * re-sorted by bytes like the other read.
     */
    @Override
    protected NavigableMap<byte[], byte[]> getPersisted(byte[] row, byte[] startColumn, byte[] stopColumn,
                                                        int limit) throws Exception {
        Map<ByteBuffer, ByteBuffer> r =
                client.getPersistedWithLimits(this.tableName, ByteBuffer.wrap(row),
                        startColumn == null ? null : ByteBuffer.wrap(startColumn),
                        stopColumn == null ? null : ByteBuffer.wrap(stopColumn), limit);
        NavigableMap<byte[], byte[]> result = Maps.newTreeMap(Bytes.BYTES_COMPARATOR);
        for (Map.Entry<ByteBuffer, ByteBuffer> column : r.entrySet()) {
            result.put(column.getKey().array(), column.getValue().array());
        }
        return result;
    }

    /**
     * Only the start and stop rows of the scan are sent, a missing one as null. The returned row
     * list is handed to AmpoolTableScanner along with the table name and the shared client.
     */
    @Override
    protected Scanner scanPersisted(Scan scan) throws Exception {
        ByteBuffer startRow = scan.getStartRow() == null ? null : ByteBuffer.wrap(scan.getStartRow());
        ByteBuffer stopRow = scan.getStopRow() == null ? null : ByteBuffer.wrap(scan.getStopRow());
        List<ByteBuffer> r = client.scanPersisted(this.tableName, startRow, stopRow);
        return new AmpoolTableScanner(r, this.tableName, this.client);
    }


}
