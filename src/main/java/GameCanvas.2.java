import com.kimjunco.j2me.ConvKeyCanvas;
import javax.microedition.lcdui.Image;

/**
 * Implementing Runnable obliges this class to provide run() and lets an instance be passed to a
 * Thread.
 */
public final class GameCanvas extends ConvKeyCanvas implements Runnable {
    /**
     * Public and static, so every GameCanvas shares one value that any class can change, and
     * creating a new canvas does not reset it.
     */
    public static int sharedState;

    // Briefing lines; entry 0 is empty
    private static String[] tips = {
    /*   0 */ "", 
    /*   1 */  "Đây là lần đầu tiên thực chiến , khẩn trương ! ",
    /*   2 */  "Địa hình nơi này cũng phức tạp , là một giản U hình đầu đường . ",
    /*   3 */  "Hợp lý sử dụng tiền , trọng điểm bảo vệ lối vào và căn cứ phụ cận",
    /*   4 */  "Chúc may mắn . ",
    /*   5 */  "Mới chỉ là nóng người mà thôi , đây mới là trận đấu thật sự . ",
    /*   6 */  "Căn cứ địa hình đến xem , quân địch nhân sẽ từ phía trên xâm nhập , ở chính giữa phòng ngự số đông sẽ rất hiệu quả . ",
    /*   7 */  "Chú ý kịp thời bổ sung cường hóa pháo tháp , thắng lợi sẽ không thành vấn đề . ",
    /*   8 */  "Nơi này quân địch nhất định phái binh đi tới Sơn cốc hẹp . ",
    /*   9 */  "Nơi này là vùng đất cao , phòng ngự phân bộ sẽ không quá nhiều hạn chế . ",
    /*  10 */  "Cao địa phải ưu tiên kiến tạo khu vực . ",
    /*  11 */  "Cần song tuyến tác chiến . ",
    /*  12 */  "Chiến trường rộng lớn , cao địa phân bộ cũng giống nhau rộng lớn . ",
    /*  13 */  "Quân địch nhân tập trung , tuyệt đối không sơ sót . ",
    /*  14 */  "Không sai , như ngươi thấy , nơi này là điển hình . ",
    /*  15 */  "Muốn bảo vệ nơi này , nhất định phải chú ý bố phòng . ",
    /*  16 */  "Tiền là có hạn, phải cẩn thận sử dụng . ",
    /*  17 */  "Hạp cốc hẹp , đây là một địa điểm phục kích tốt . ",
    /*  18 */  "Căn cứ phụ cận có thể phân tán một phần hỏa lực . ",
    /*  19 */  "Phải nghiêm mật bố phòng , quân địch nhân cơ hội cũng không lớn . ",
    /*  20 */  "Lần này khiêu chiến , hai tòa căn cứ đồng thời bị quái vật uy hiếp . ",
    /*  21 */  "Khốc liệt , phe ta cũng sẽ tổn thất nghiêm trọng .",
    /*  22 */  "Nghĩ ra một biện pháp đi . ",
    /*  23 */  "Trận chiến này sợ rằng sẽ gian khổ . ",
    /*  24 */  "Đồng thời bảo vệ hai tòa căn cứ . ",
    /*  25 */  "Lối vào không thể nghi ngờ chính là điểm mấu chốt , phải hết sức chú ý . ",
    /*  26 */  "Sơn cốc , mặt ngoài nhìn qua có vẻ rất yên bình . ",
    /*  27 */  "Không được khinh thường , chúng sẽ tấn công rất điên cuồng . ",
    /*  28 */  "Bố trí tháp pháo không nhiều , sử dụng hợp lý . ",
    /*  29 */  "Căn cứ cuối cùng của chúng ta . ",
    /*  30 */  "Địa hình không khó nắm bắt , phân đoạn bố trí hỏa lực . ",
    /*  31 */  "Chiến trường ác liệt , cửa ngã ba rất nhiều . ",
    /*  32 */  "Tổng cộng có hai tòa căn cứ cần thủ vệ , bất luận bằng mọi giá . ",
    /*  33 */  "Chiếm đoạt lối vào cao địa , tập trung hỏa lực đả kích quân địch . ",
    /*  34 */  "Trận chiến này  khảo nghiệm năng lực của bạn . ",
    /*  35 */  "Con đường và ngã ba kết hợp , tạo thành một khu vực tập chung hỏa lực . ",
    /*  36 */  "Không thể sơ sót bất kỳ một khu vực nào , suy tính phải chu toàn . ",
    /*  37 */  "Một mảnh đất băng giá , quân địch chia ra tiến công phía trên và phía dưới hai căn cứ . ",
    /*  38 */  "Quân địch càng ngày càng lớn mạnh , cần thăng cấp pháo tháp  , phải chú ý hợp lý phối hợp . ",
    /*  39 */  "Quyết định lúc . ",
    /*  40 */  "Trọng điểm bố phòng tòa căn cứ đây ? Tuyệt đối bí mật . ",
    /*  41 */  "Đây là trận chiến cuối cùng , tập trung hết những gì ta có . ",
    /*  42 */  "Ở chỗ này đánh bại bọn họ , hoặc là bị bọn họ hủy diệt . ",
    /*  43 */  "Số mạng nắm giữ trong tay bạn ."
    };
    private int[] intTable;
    private int counter;
    private boolean actionPending;
    private boolean drawSkip;
    private boolean redrawNeeded;
    private boolean keyLocked;
    private boolean finished;
    private int startLevel;
    private Image backgroundImage;
    private Image panelImage;
    private Image iconImage;
    private Image[] frameImages;
    private int frameIndex;
    /**
     * Static, so the selected briefing index carries over from one GameCanvas instance to the next
     * instead of restarting.
     */
    private static int tipIndex = 0;
    private Image tipImage;
    private Image tipFrameImage;
    private int tipLine;
    private int[] lineStarts;
    private int[] lineEnds;
    private int[] lineWidths;
    private int lineCount;
    /**
     * Static, so one wrap width applies to every instance, and changing it affects all of them.
     */
    private static int tipWrapWidth = 40;
    private int[][] map;
    private int mapOffset;
    /**
     * Static images are shared by all instances and stay referenced after a canvas is discarded.
     */
    private static Image cursorImage;
    private static Image arrowImage;
    /**
     * Default size of 320 by 240. These are static and not final, so assigning either one changes
     * the size seen by every instance.
     */
    private static int canvasWidth = 320;
    private static int canvasHeight = 240;
}
