package unnamed;

public abstract class Ints {

    // номер значения (с 1) в индекс (с 0); 0 недопустим
    public static int predecessor(int self) {
        // Zero throws a NullPointerException; any other value, negatives included, is simply
        // decremented.
        if (self == 0) throw null;
        return self - 1;
    }
}
