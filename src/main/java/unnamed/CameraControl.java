/*
 * Settings form for the camera. It loads a nickname and seven byte-sized choices from a record
 * store, shows the choices as pop-up choice groups, and writes them back on save or reset. The
 * constructor fills the fields from records 1 to 8, writing first-run defaults when the store is
 * empty, then calls buildParams to turn the encoding, size, orientation and quality indexes into
 * the snapshotParams query string. showSettings must run before any command, because save and
 * reset read the groups it creates. Each command clears the form with deleteAll, so the next
 * showSettings starts empty.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class CameraControl extends Form implements CommandListener
{
    private Display display;
    private Displayable returnScreen;
    private RecordStore recordStore;
    
    private ChoiceGroup positionGroup;
    private ChoiceGroup photoSizeGroup;
    private ChoiceGroup cameraGroup;
    private ChoiceGroup qualityGroup;
    private ChoiceGroup previewSizeGroup;
    private ChoiceGroup filterGroup;
    private ChoiceGroup decodeGroup;
    
    public final static byte defaultIndex = SettingsForm.defaultValue;
    private final static byte defaultFilterIndex = defaultIndex;
    
    private final static String[] positionNames = { "Пейзаж (*)", "Портрет (?)" };
    
    private final static String[] photoSizeNames = { "Default", "640x480 (*)",
        "480x360 (?)", "320x240", "800x600 (!)(?)", "1024x768 (!!)(?)" };
    
    private final static String[] cameraNames = { "Главная (*)",
        "Вторичная (?)", "Mode 1 [DC0] (?)", "Mode 2 [DC1] (?)", "Mode 3 [V] (?)", "Mode 4 [I] (?)" };
    
    private final static String[] qualityNames = { "Default (*)", "90% (!)",
        "75%", "50%", "25%", "0%", "100% (!!)" };
    
    private final static String[] previewSizeNames = { "50% (*)",
        "100% (!)", "25%", "12.5%", "6%" };
    
    private final static String[] filterNames = { "Цвет (*)", "Черно-белое" };
    
    private final static String[] decodeNames = { "Auto (*)",
        "JPEG Mode 1 (!)(?)", "JPEG Mode 2 (!)(?)", "PNG Mode 1 (!)(?)", "PNG Mode 2 (!)(?)" };
    
    /**
     * Indexed by quality - 1, because quality index 0 ("Default") adds no value; for example,
     * index 2 ("75%") gives 75.
     */
    public final static int[] qualityValues = { 90, 75, 50, 25, 0, 100 };
    
    /**
     * widthValues and heightValues are parallel and indexed by size - 1; size 0 ("Default") adds
     * no dimensions.
     */
    public final static int[] widthValues = { 640, 480, 320, 800, 1024 };
    public final static int[] heightValues = { 480, 360, 240, 600, 768 };
    
    /**
     * Indexed directly by cameraIndex, in step with cameraNames, so entry 0 is null.
     */
    public final static String[] deviceNames = { null, "devcam1", "devcam0",
        "devcam1", "video", "image" };
    /**
     * Indexed directly by previewMode, in step with previewSizeNames; for example, index 0 ("50%")
     * yields 1.
     */
    public final static int[] modeValues = { 1, 0, 2, 3, 4 };
    
    /**
     * Indexed by encoding - 1, because decode index 0 is the automatic choice handled inside
     * buildParams.
     */
    public final static String[] encodingNames = { "jpeg", "JPEG", "png", "PNG" };
    /**
     * Rebuilt by buildParams every time settings are loaded or saved.
     */
    public String snapshotParams = null;
    
    public String nickname;
    
    /**
     * Each of these bytes holds a selected index into its matching names array and is stored as a
     * one-byte record.
     */
    public byte orientation;
    public byte size;
    public byte cameraIndex;
    public byte quality;
    private byte previewMode;
    public byte filter;
    public byte encoding;
    
    public CameraControl(Display disp) throws ChainedException
    {
        super("Настройки");
        this.display = disp;
        try
        {
            // The records are added in a fixed order, so a new store holds ids 1 to 8. The
            // getRecord and setRecord calls below depend on that layout.
            recordStore = RecordStore.openRecordStore("M3DCAM_RS2", true);
            if (recordStore.getNumRecords() == 0)
            {
                // Record 1 is the nickname, stored as a single space rather than empty, the same
                // value setNickname substitutes for empty input.
                recordStore.addRecord(" ".getBytes(), 0, " ".getBytes().length);
                recordStore.addRecord(new byte[] { 0 }, 0, 1);
                // Record 3 is the photo size, and index 1 selects 640x480.
                recordStore.addRecord(new byte[] { 1 }, 0, 1);
                recordStore.addRecord(new byte[] { 0 }, 0, 1);
                recordStore.addRecord(new byte[] { 0 }, 0, 1);
                recordStore.addRecord(new byte[] { 0 }, 0, 1);
                recordStore.addRecord(new byte[] { defaultFilterIndex }, 0, 1);
                recordStore.addRecord(new byte[] { 0 }, 0, 1);
            }
            // The nickname bytes are decoded with the platform default charset, matching getBytes
            // in setNickname.
            nickname = new String(recordStore.getRecord(1));
            orientation = recordStore.getRecord(2)[0];
            size = recordStore.getRecord(3)[0];
            cameraIndex = recordStore.getRecord(4)[0];
            quality = recordStore.getRecord(5)[0];
            previewMode = recordStore.getRecord(6)[0];
            filter = recordStore.getRecord(7)[0];
            encoding = recordStore.getRecord(8)[0];
            buildParams();
        }
        catch (RecordStoreException ex)
        {
            // Either failure aborts construction, so no instance exists without loaded settings.
            throw new ChainedException("Не могу записать.", ex);
        }
        catch (SecurityException ex)
        {
            throw new ChainedException("Доступ запрещен!", ex);
        }
        this.addCommand(cancelCommand);
        this.addCommand(saveCommand);
        this.addCommand(resetCommand);
        this.setCommandListener(this);
    }
    
    public final void showSettings(Displayable back)
    {
        returnScreen = back;
        StringItem hint = new StringItem(null, "КЛЮЧ:\n" +
                                         " (*) = Рекомендуется.\n" +
                                         " (!) = Могут быть проблемы с памятью!\n" +
                                         " (?) = Может не поддерживаться.");
        hint.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        hint.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        
        positionGroup = new ChoiceGroup("Позиция:", ChoiceGroup.POPUP,
                                        positionNames, null);
        photoSizeGroup = new ChoiceGroup("Размер фото:", ChoiceGroup.POPUP,
                                         photoSizeNames, null);
        cameraGroup = new ChoiceGroup("Камера:", ChoiceGroup.POPUP,
                                      cameraNames, null);
        qualityGroup = new ChoiceGroup("Качество:", ChoiceGroup.POPUP,
                                       qualityNames, null);
        previewSizeGroup = new ChoiceGroup("Размер предпросмотра:", ChoiceGroup.POPUP,
                                       previewSizeNames, null);
        filterGroup = new ChoiceGroup("Фильтр:", ChoiceGroup.POPUP,
                                      filterNames, null);
        decodeGroup = new ChoiceGroup("Декод.:", ChoiceGroup.POPUP,
                                      decodeNames, null);
        
        // Each stored index must fall within its group's range, or setSelectedIndex throws
        // IndexOutOfBoundsException.
        positionGroup.setSelectedIndex(orientation, true);
        photoSizeGroup.setSelectedIndex(size, true);
        cameraGroup.setSelectedIndex(cameraIndex, true);
        qualityGroup.setSelectedIndex(quality, true);
        previewSizeGroup.setSelectedIndex(previewMode, true);
        filterGroup.setSelectedIndex(filter, true);
        decodeGroup.setSelectedIndex(encoding, true);
        
        this.append(hint);
        addGroup(positionGroup);
        addGroup(photoSizeGroup);
        addGroup(cameraGroup);
        // Items are added in display order, which places the decode group after the camera group
        // rather than in field order.
        addGroup(decodeGroup);
        addGroup(qualityGroup);
        addGroup(previewSizeGroup);
        addGroup(filterGroup);
        display.setCurrent(this);
    }
    
    private void addGroup(ChoiceGroup group)
    {
        // A spacer goes before each group, and the newline-after layout keeps each group on its
        // own row.
        StereoController.addSpacer(this);
        group.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        this.append(group);
    }
    
    private void saveSettings() throws ChainedException
    {
        try
        {
            // The fields change before the records are written. If a write fails, the in-memory
            // settings and snapshotParams already hold the new choices while the store may keep
            // some old values.
            orientation = (byte)positionGroup.getSelectedIndex();
            size = (byte)photoSizeGroup.getSelectedIndex();
            cameraIndex = (byte)cameraGroup.getSelectedIndex();
            quality = (byte)qualityGroup.getSelectedIndex();
            previewMode = (byte)previewSizeGroup.getSelectedIndex();
            filter = (byte)filterGroup.getSelectedIndex();
            encoding = (byte)decodeGroup.getSelectedIndex();
            buildParams();
            recordStore.setRecord(2, new byte[] { orientation }, 0, 1);
            recordStore.setRecord(3, new byte[] { size }, 0, 1);
            recordStore.setRecord(4, new byte[] { cameraIndex }, 0, 1);
            recordStore.setRecord(5, new byte[] { quality }, 0, 1);
            recordStore.setRecord(6, new byte[] { previewMode }, 0, 1);
            recordStore.setRecord(7, new byte[] { filter }, 0, 1);
            recordStore.setRecord(8, new byte[] { encoding }, 0, 1);
        }
        catch (RecordStoreException ex)
        {
            throw new ChainedException("Не могу сохранить настройки.", ex);
        }
        catch (SecurityException ex)
        {
            throw new ChainedException("Доступ запрещен!", ex);
        }
    }
    
    /**
     * The reset selections match the first-run defaults written by the constructor, including
     * photo size 1 (640x480). They are then persisted through saveSettings.
     */
    private void resetSettings() throws ChainedException
    {
        positionGroup.setSelectedIndex(0, true);
        photoSizeGroup.setSelectedIndex(1, true);
        cameraGroup.setSelectedIndex(0, true);
        qualityGroup.setSelectedIndex(0, true);
        previewSizeGroup.setSelectedIndex(0, true);
        filterGroup.setSelectedIndex(defaultFilterIndex, true);
        decodeGroup.setSelectedIndex(0, true);
        saveSettings();
    }
    
    /**
     * Close errors are ignored, and the fields keep their loaded values.
     */
    public final void closeStore()
    {
        if (recordStore != null)
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException e)
            {}
        }
    }
    
    public final void commandAction(Command cmd, Displayable disp)
    {
        if (cmd == cancelCommand)
        {
            // Cancel leaves the fields unchanged, so unsaved selections are dropped along with the
            // cleared items.
            deleteAll();
            display.setCurrent(returnScreen);
        }
        else if (cmd == saveCommand)
        {
            try
            {
                saveSettings();
                Alert a = new Alert("Сохранено!", "настройки сохранены.", null,
                                    AlertType.CONFIRMATION);
                // The alert shows first and then gives way to returnScreen. Clearing the items
                // afterwards lets the next showSettings rebuild the groups.
                display.setCurrent(a, returnScreen);
                deleteAll();
            }
            catch (ChainedException ex)
            {
                Alert a = new Alert("Ошибка!", "Не могу сохранить:" + ex.getMessage(),
                                    null, AlertType.ERROR);
                // On failure the form and its items stay in place, so the user can retry.
                display.setCurrent(a);
            }
        }
        else if (cmd == resetCommand)
        {
            try
            {
                resetSettings();
                Alert a = new Alert("Сброс!",
                                    "Настройки сброшены и сохранены.", null,
                                    AlertType.CONFIRMATION);
                display.setCurrent(a, returnScreen);
                deleteAll();
            }
            catch (ChainedException ex)
            {
                Alert a = new Alert("Ошибка!", "Не могу сбросить:" + ex.getMessage(),
                                    null, AlertType.ERROR);
                display.setCurrent(a);
            }
        }
    }
    
    private static final Command cancelCommand = new Command("Отмена", Command.CANCEL, 0);
    private static final Command saveCommand = new Command("Сохранить", Command.SCREEN, 0);
    private static final Command resetCommand = new Command("Сброс", Command.SCREEN, 1);
    
    /**
     * Builds the snapshot query string. For example, encoding 2, size 2, orientation 1 and quality
     * 3 give "encoding=JPEG&width=360&height=480&quality=50".
     */
    private void buildParams()
    {
        StringBuffer builder = new StringBuffer();
        // Index 0 ("Auto") picks the first signature that the platform's video.snapshot.encodings
        // property contains; if the property is absent or none matches, the string starts with "&"
        // or is empty.
        if (encoding == 0)
        {
            final int count = EncodingNames.encodingSignatures.length;
            final String propVal = System.getProperty(
                "video.snapshot.encodings");
            for (int i = 0; propVal != null && i < count; i++)
            {
                if ((propVal.indexOf(
                    EncodingNames.encodingSignatures[i])) != -1)
                {
                    builder.append(EncodingNames.encodingSignatures[i]);
                    break;
                }
            }
        }
        else
        {
            builder.append("encoding=").append(encodingNames[encoding - 1]);
        }
        // Orientation 1 swaps the pair, so size 1 gives width=480&height=640.
        if (size != 0)
        {
            if (orientation == 0)
            {
                builder.append("&width=").append(widthValues[size - 1]);
                builder.append("&height=").append(heightValues[size - 1]);
            }
            else
            {
                builder.append("&width=").append(heightValues[size - 1]);
                builder.append("&height=").append(widthValues[size - 1]);
            }
        }
        if (quality != 0)
        {
            builder.append("&quality=").append(qualityValues[quality - 1]);
        }
        // When encoding is 0 and no signature matched, this may start with "&".
        snapshotParams = builder.toString();
    }
    
    /**
     * Returns null for camera index 0.
     */
    public final String getDeviceName()
    {
        return deviceNames[cameraIndex];
    }
    
    /**
     * Maps the stored preview index to its mode number through modeValues.
     */
    public final int getPreviewMode()
    {
        return modeValues[previewMode];
    }
    
    /**
     * Null or empty names become a single space, so record 1 is never empty. A failed write is
     * ignored, but the in-memory nickname is still updated.
     */
    public final void setNickname(String name)
    {
        if (name != null && name.length() != 0)
        {
            nickname = name;
        }
        else
        {
            nickname = " ";
        }
        try
        {
            recordStore.setRecord(1, nickname.getBytes(), 0, nickname.getBytes().length);
        }
        catch (Exception e)
        {}
    }
    
    /**
     * Compact summary of every setting using two-letter tags.
     */
    public final String toString()
    {
        return "NN:" + nickname + " PR:" + snapshotParams +
        " OR:" + orientation + " SZ:" + size + " CM:" + cameraIndex +
        " QU:" + quality + " PS:" + previewMode + " FL:" +
        filter + " EN:" + encoding;
    }
}
